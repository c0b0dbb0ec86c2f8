/*
 * DOMParser2Test writes small service documents to temporary files and parses them against the
 * shipped schema. It then compares the Prolog text or the terms that DOMParser2 produces with
 * expected strings. translate calls the write methods in the same order as Example, so its output
 * matches what a caller gets. assertRefused matches an InvalidFormatException by the message its
 * code produces. JUnit builds a new instance for each test, so every test starts with a fresh
 * parser and a fresh folder.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.parctechnologies.eclipse.CompoundTerm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMParser2Test {
	/**
	 * Names keep only the part after '#': input Book becomes the variable BOOK, and type InStock
	 * becomes the functor instock.
	 */
	private static final String O="http://shop.example/onto#";
	private static final String BOOK="<input name=\""+O+"Book\"/>";
	private static final String RECEIPT="<output name=\""+O+"Receipt\"/>";
	/**
	 * This rule appears after the hasinput(BOOK) condition the parser adds for each input, as
	 * holds(instock(BOOK), Z_IN).
	 */
	private static final String PRE="<precondition><holds state=\"?z_in\"><term type=\""+O+"InStock\"><var name=\"?book\"/></term></holds></precondition>";

	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	private final DOMParser2 p=new DOMParser2();

	// Parses a service #Buy holding body against the shipped schema.
	private void parse(String body) throws Exception {
		Path doc=tmp.newFile().toPath();
		// The root is named #Buy, so the action functor is buy.
		Files.writeString(doc, "<service name=\""+O+"Buy\">\n"+body+"\n</service>");
		p.parse(doc.toUri().toURL(), DOMParser2.class.getResource("service.xsd"));
	}

	// Parses body, then writes its pre, post and causal rules as a caller does; returns the rules.
	private String translate(String body) throws Exception {
		parse(body);
		// Several tests call translate more than once, and the write methods append, so the file
		// is deleted first to keep each result to its own rules.
		Path out=tmp.getRoot().toPath().resolve("rules.pl");
		Files.deleteIfExists(out);
		// These guards let a document with only a causal element yield just the causes rule.
		if(p.getPre().getLength()>0)
			p.writePre(p.getInp(), p.getPre(), p.getOutp().getLength(), out);
		if(p.getPost().getLength()>0)
			p.writePost(p.getOutp(), p.getPost(), out);
		p.writeCR(p.getCR(), out);
		return Files.readString(out);
	}

	private void assertRefused(String code, String body) throws Exception {
		try{
			translate(body);
			fail("accepted, expected "+code);
		}catch(InvalidFormatException e){
			// The comparison uses toString because it carries the message for the code, as the
			// last test shows for sixpred-cr.
			assertEquals(new InvalidFormatException(code).toString(), e.toString());
		}
	}

	/**
	 * lhs opens a plus or minus element that rhs closes, so each half is passed separately.
	 */
	private static String equal(String lhs, String rhs){
		return "<equal><var name=\"?z_out\"/>"+lhs+rhs+"</equal>";
	}

	private static String fluent(String name){
		return "<term type=\""+O+name+"\"><var name=\"?book\"/></term>";
	}

	@Test(expected=SAXException.class)
	public void documentThatBreaksTheSchemaIsRefused() throws Exception {
		// An input with no name breaks the schema, so validation throws before any rule is
		// written.
		parse("<input/>");
	}

	@Test
	public void writePreWritesPossRuleAndKeepsConsequentOfAccImplication() throws Exception {
		String acc="<precondition><implies><not><predicate name=\"acc\"><var value=\"declined\"/></predicate></not>"
				+"<holds state=\"?z_in\">"+fluent("Valid")+"</holds></implies></precondition>";
		// The acc antecedent is dropped and its consequent holds(valid(BOOK), Z_IN) is kept, after
		// the earlier conditions in document order.
		assertEquals("poss(buy(BOOK), Z_IN) :- holds(hasinput(BOOK), Z_IN), holds(instock(BOOK), Z_IN), holds(valid(BOOK), Z_IN).\n",
				translate(BOOK+PRE+acc));
	}

	@Test
	public void writePostWritesStateUpdateAndAccidentAsAbStateUpdate() throws Exception {
		// (Z_IN + Owns) - InStock with no accident gives add [owns(BOOK)] and remove
		// [instock(BOOK)]; hasoutput(RECEIPT) joins the add list.
		String normal="<exists><var name=\"?z\"/><and>"+equal("<minus><plus><var name=\"?z_in\"/>"+fluent("Owns")+"</plus>", fluent("InStock")+"</minus>")
				+"<forall><var name=\"?a\"/><not><predicate name=\"acc\"><var name=\"?a\"/></predicate></not></forall></and></exists>";
		// The branch that asserts some acc becomes ab_state_update, and its add list has no
		// hasoutput.
		String accident="<exists><var name=\"?z\"/><and>"+equal("<plus><var name=\"?z_in\"/>", fluent("Refused")+"</plus>")
				+"<exists><var name=\"?a\"/><predicate name=\"acc\"><var name=\"?a\"/></predicate></exists></and></exists>";
		assertEquals("poss(buy(BOOK, _), Z_IN) :- holds(hasinput(BOOK), Z_IN), holds(instock(BOOK), Z_IN).\n"
				+"state_update(Z_IN, buy(BOOK, RECEIPT), Z_OUT) :- update(Z_IN, [owns(BOOK), hasoutput(RECEIPT)], [instock(BOOK)], Z_OUT).\n"
				+"ab_state_update(Z_IN, buy(BOOK, RECEIPT), Z_OUT) :- update(Z_IN, [refused(BOOK)], [], Z_OUT).\n",
				translate(BOOK+RECEIPT+PRE+"<postcondition><or>"+normal+accident+"</or></postcondition>"));
		// A term with no variable becomes the bare atom open.
		String open="<precondition><holds state=\"?z_in\"><term type=\""+O+"Open\"/></holds></precondition>";
		assertEquals("poss(buy(BOOK_ID, _), Z_IN) :- holds(hasinput(BOOK_ID), Z_IN), holds(open, Z_IN).\n"
				+"state_update(Z_IN, buy(BOOK_ID, RECEIPT), Z_OUT) :- update(Z_IN, [hasoutput(RECEIPT)], [open], Z_OUT).\n",
				translate("<input name=\""+O+"book_id\"/>"+RECEIPT+open+"<postcondition><exists><var name=\"?z\"/>"
				+equal("<minus><var name=\"?z_in\"/>", "<term type=\""+O+"Open\"/></minus>")+"</exists></postcondition>"));
		// With no inputs the head is plain buy with no hasinput condition, and with no
		// postcondition only poss is written.
		assertEquals("poss(buy, Z_IN) :- holds(open, Z_IN).\n", translate(open));
		assertTrue(translate(BOOK+PRE+"<postcondition><exists><var name=\"?z\"/>"+equal("<minus><var name=\"?z_in\"/>", fluent("InStock")+"</minus>")
				+"</exists></postcondition>").endsWith("\nstate_update(Z_IN, buy(BOOK), Z_OUT) :- update(Z_IN, [], [instock(BOOK)], Z_OUT).\n"));
	}

	@Test
	public void writeCRWritesCausesRule() throws Exception {
		// The expected head lists the first five of the six variables, and the holds conjunct
		// forms the body.
		assertEquals("causes(Z, P, N, Z1, P1) :- holds(owns(BOOK), Z).\n", translate("<causal><and><holds state=\"?z\">"+fluent("Owns")+"</holds>"
				+"<predicate name=\"causes\"><var name=\"?z\"/><var name=\"?p\"/><var name=\"?n\"/><var name=\"?z1\"/><var name=\"?p1\"/><var name=\"?n1\"/></predicate></and></causal>"));
	}

	/**
	 * The constant dune stays an atom, ?price becomes PRICE, and the xs:float literal keeps its
	 * text 20.
	 */
	private static final String GOALS="<goal><holds state=\"?z\"><term type=\""+O+"Owns\"><var value=\"dune\"/></term></holds></goal>"
			+"<goal><predicate name=\""+O+"Cheaper\"><var name=\"?price\"/><term type=\"xs:float\">20</term></predicate></goal>";

	@Test
	public void writeGoalsWritesConjunction() throws Exception {
		parse(GOALS);
		// Goals are joined with ", " and the list ends with a period.
		assertEquals("holds(owns(dune), Z), cheaper(PRICE, 20).", p.writeGoals(p.getGoals()));
	}

	@Test
	public void writeGoalsCTBuildsTermsAndRecordsVariables() throws Exception {
		parse(GOALS);
		// Variables appear as null arguments and are recorded in the order they are met, Z before
		// PRICE; owns(dune) stays a String, not a term.
		CompoundTerm[] goals=p.writeGoalsCT(p.getGoals());
		assertEquals("holds", goals[0].functor());
		assertEquals("owns(dune)", goals[0].arg(1));
		assertNull(goals[0].arg(2));
		assertEquals("cheaper", goals[1].functor());
		assertNull(goals[1].arg(1));
		assertEquals("20", ((CompoundTerm)goals[1].arg(2)).functor());
		assertEquals(2, p.getSize());
		assertEquals("Z", p.getVariable(0));
		assertEquals("PRICE", p.getVariable(1));
	}

	@Test
	public void writeGoalsCTGivesHasInputItsPlainFunctor() throws Exception {
		// A type with no namespace is used whole, lowercased.
		parse("<goal><predicate name=\""+O+"Knows\"><term type=\"HasInput\"><var value=\"card\"/></term></predicate></goal>");
		assertEquals("hasinput", ((CompoundTerm)p.writeGoalsCT(p.getGoals())[0].arg(1)).functor());
	}

	@Test
	public void qosReadersReadOperatorAttributeAndValue() throws Exception {
		// The operator is the element name, the attribute is the full type IRI, unshortened, and
		// the value is the second term's text read as a float.
		parse("<QoSProfile><QoSConstraint><lessThan><term type=\"http://shop.example/qos#ResponseTime\"/>"
				+"<term type=\"xs:float\">2.5</term></lessThan></QoSConstraint></QoSProfile>");
		Node c=p.getQoSConstraints(p.getQoSProfiles().item(0)).item(0);
		assertEquals("lessThan", p.getQoSOperator(c));
		assertEquals("http://shop.example/qos#ResponseTime", p.getQoSAttribute(c));
		assertEquals(2.5f, p.getQoSValue(c), 0f);
	}

	@Test
	public void malformedPreconditionsAndNamesAreRefused() throws Exception {
		// Codes: holds for a precondition with no holds, acc for acc with no argument, irif for an
		// input name with no '#'.
		assertRefused("holds", BOOK+"<precondition><true/></precondition>");
		assertRefused("acc", BOOK+PRE+"<precondition><not><predicate name=\"acc\"/></not></precondition>");
		assertRefused("irif", "<input name=\"http://shop.example/onto\"/>"+PRE);
	}

	@Test
	public void malformedPostconditionsAreRefused() throws Exception {
		String update="<exists><var name=\"?z\"/>"+equal("<plus><var name=\"?z_in\"/>", fluent("Owns")+"</plus>")+"</exists>";
		// A postcondition not wrapped in exists is refused.
		assertRefused("exists", BOOK+PRE+"<postcondition>"+equal("<var name=\"?z_in\"/>", "")+"</postcondition>");
		// A ramify postcondition beside another postcondition is refused.
		assertRefused("ramify2", BOOK+PRE+"<postcondition>"+update+"</postcondition><postcondition><exists><var name=\"?z\"/><ramify>"
				+"<var name=\"?z_in\"/>"+fluent("Owns")+"<empty/><var name=\"?z_out\"/></ramify></exists></postcondition>");
	}

	@Test
	public void ramifyInsideAndWritesRamifyAndMustStandAlone() throws Exception {
		String ramify="<postcondition><exists><var name=\"?z\"/><and><ramify><var name=\"?z_in\"/>"+fluent("Moved")+fluent("At")+"<var name=\"?z_out\"/></ramify>"
				+"<predicate name=\""+O+"Heavy\"><var name=\"?book\"/></predicate></and></exists></postcondition>";
		// The predicate conjunct comes before the ramify call in the body.
		assertTrue(translate(BOOK+PRE+ramify).endsWith("\nstate_update(Z_IN, buy(BOOK), Z_OUT) :- heavy(BOOK), ramify(Z_IN, [moved(BOOK)], [at(BOOK)], Z_OUT).\n"));
		assertRefused("ramify2", BOOK+PRE+ramify+ramify);
	}

	@Test
	public void malformedCausalRelationshipsAreRefused() throws Exception {
		// Any predicate other than causes gives pred-cr, and causes with fewer than six arguments
		// gives sixpred-cr.
		assertRefused("pred-cr", "<causal><and><true/><predicate name=\"poss\"/></and></causal>");
		assertRefused("sixpred-cr", "<causal><and><true/><predicate name=\"causes\"><var name=\"?z\"/></predicate></and></causal>");
		assertEquals("Causal relationship is invalid. Causes predicate must have six arguments.", new InvalidFormatException("sixpred-cr").toString());
	}
}
