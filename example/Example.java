/*
 * Example reads one service document and prints what DOMParser2 makes of it. The parse call must
 * come first, since every getter afterwards reads the document it loaded. The rule block and the
 * goal block each catch their own InvalidFormatException, so a refused precondition still lets the
 * goals and the QoS constraints print. getSize and getVariable report the variables that
 * writeGoalsCT recorded, so they are read only after it has run.
 */
import com.parctechnologies.eclipse.CompoundTerm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import parser.DOMParser2;
import parser.InvalidFormatException;

/**
 * Usage: Example <service document> <output file>. Parses the document against the shipped
 * schema, writes its pre, post and causal rules to the output file and prints them, then prints
 * the goals, as text and as terms, and the QoS constraints.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DOMParser2 p=new DOMParser2();
		p.parse(Paths.get(args[0]).toUri().toURL(), DOMParser2.class.getResource("service.xsd"));
		Path out=Paths.get(args[1]);
		Files.deleteIfExists(out); //the write methods append
		try{
			// The third argument is the number of outputs; the tests show one _ per output in the
			// poss head, as in buy(BOOK, _).
			p.writePre(p.getInp(), p.getPre(), p.getOutp().getLength(), out);
			p.writePost(p.getOutp(), p.getPost(), out);
			p.writeCR(p.getCR(), out);
		}catch(InvalidFormatException e){
			System.out.println(e);
		}
		// The file was deleted above, so it is absent when an exception came before anything was
		// appended.
		if(Files.exists(out))
			System.out.print(Files.readString(out));
		try{
			System.out.println("goals: "+p.writeGoals(p.getGoals()));
			for(CompoundTerm t: p.writeGoalsCT(p.getGoals()))
				System.out.println("goal term: "+show(t));
			// Variables are indexed from 0 in the parser but numbered from 1 in the printout.
			for(int i=0;i<p.getSize();i++)
				System.out.println("variable "+(i+1)+": "+p.getVariable(i));
		}catch(InvalidFormatException e){
			System.out.println(e);
		}
		NodeList profiles=p.getQoSProfiles();
		for(int i=0;i<profiles.getLength();i++){
			NodeList constraints=p.getQoSConstraints(profiles.item(i));
			for(int j=0;j<constraints.getLength();j++){
				Node c=constraints.item(j);
				System.out.println("QoS: "+p.getQoSAttribute(c)+" "+p.getQoSOperator(c)+" "+p.getQoSValue(c));
			}
		}
	}

	// A term as functor(arguments); a null argument is a variable, printed as _.
	private static String show(Object o){
		// For example, holds with the String owns(dune) and a null second argument prints as
		// holds(owns(dune), _).
		if(!(o instanceof CompoundTerm))
			return o==null ? "_" : o.toString();
		CompoundTerm t=(CompoundTerm) o;
		String s=t.functor();
		for(int i=1;i<=t.arity();i++)
			s+=(i==1 ? "(" : ", ")+show(t.arg(i));
		// A term of arity 0, such as the literal 20, prints with no parentheses.
		return t.arity()>0 ? s+")" : s;
	}
}
