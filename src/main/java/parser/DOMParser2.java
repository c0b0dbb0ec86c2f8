package parser;

import com.parctechnologies.eclipse.Atom;
import com.parctechnologies.eclipse.CompoundTerm;
import com.parctechnologies.eclipse.CompoundTermImpl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.jena.iri.IRI;
import org.apache.jena.iri.impl.IRIFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMParser2 implements Parser{
	private Document doc; //dom document
	/**
	 * Set by writePre and completed by writePost.
	 */
	private String action; //stores the action term to build update rules
	/**
	 * Filled only by the CompoundTerm translators and read through getVariable and getSize. It is
	 * never cleared, so it accumulates across calls.
	 */
	private ArrayList<String> variables=new ArrayList<>(); //ArrayList of variables used in goals (accessible to java)
	/* 
	 * (non-Javadoc)
	 * @see parser.Parser#parse(java.net.URL, java.net.URL)
	 */
	@Override
	public boolean parse(URL serviceUrl, URL schemaUrl)throws ParserConfigurationException,SAXException, IOException {
		Schema schema= SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl);
		DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// This takes effect because a schema is set. The getFirstChild/getNextSibling navigation
		// and the Element casts throughout this class rely on whitespace between elements being
		// dropped, so that every child is an element.
		factory.setIgnoringElementContentWhitespace(true);
		factory.setSchema(schema);
		//external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder parser=null;
		doc=null;			
		parser = factory.newDocumentBuilder();
		doc=parser.parse(serviceUrl.toString());
		// The document was already checked against the schema while parsing. This pass validates
		// the resulting DOM and throws SAXException on failure, so the method only ever returns
		// true.
		Validator validator = schema.newValidator();
		validator.validate(new DOMSource(doc));
	
		return true;
	}
	
	@Override
	public NodeList getInp(){
		return this.doc.getElementsByTagName("input");
	}
	
	@Override
	public NodeList getOutp(){
		return this.doc.getElementsByTagName("output");
		
	}
	
	@Override
	public NodeList getPre(){
		return this.doc.getElementsByTagName("precondition");
		
	}
	
	@Override public NodeList getPost(){
		return this.doc.getElementsByTagName("postcondition");
		
	}
	
	@Override
	public NodeList getCR(){
		return this.doc.getElementsByTagName("causal");
	}
	
	@Override
	public NodeList getGoals(){
		return this.doc.getElementsByTagName("goal");
	}
	
	@Override
	public NodeList getQoSProfiles(){
		return this.doc.getElementsByTagName("QoSProfile");
	}
	
	@Override
	public NodeList getQoSConstraints(Node n){
		return n.getChildNodes();
	}
	
	@Override
	public String getQoSOperator(Node n){
		// The operator is the name of n's first child.
		return n.getChildNodes().item(0).getNodeName();
	}
	
	@Override
	public String getQoSAttribute(Node n){
		// The first child of n is the operator element. The attribute is the type of its first
		// child whose type does not start with "xs", or null if there is none.
		NodeList l = n.getChildNodes().item(0).getChildNodes();
		for(int i=0;i<l.getLength();i++){
			String attribute = ((Element)l.item(i)).getAttribute("type");
			if(!attribute.startsWith("xs")){
				return attribute;
			}
		}
		return null;
	}
	
	@Override
	public float getQoSValue(Node n){
		NodeList l = n.getChildNodes().item(0).getChildNodes();
		for(int i=0;i<l.getLength();i++){
			Element e=(Element) l.item(i);
			if(e.getAttribute("type").startsWith("xs")){
				// The value comes from the first child typed "xs...". Its text must parse as a
				// float or a NumberFormatException is thrown; the result is 0.0 when there is no
				// such child.
				return Float.parseFloat(e.getTextContent());
			}
		}
		return 0f;
	}
	
	@Override
	public Node getService(){
		// Only the first service element is used; the result is null if the document has none.
		return this.doc.getElementsByTagName("service").item(0);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see parser.Parser#writePre(org.w3c.dom.NodeList, org.w3c.dom.NodeList, int, java.nio.file.Path)
	 */
	@Override
	public void writePre(NodeList inputs, NodeList preconditions, int numOfOutputs, Path output)throws InvalidFormatException, IOException{
		String toWrite="";
		String s= "";
		String[] inputArr=new String[inputs.getLength()]; //list to save input names
		try{  //write  poss rule
			for (int i=0;i<inputs.getLength();i++){
				// Input names must be IRIs with fragments; they become uppercase Prolog variables.
				inputArr[i]=this.NameToProlog(((Element)inputs.item(i)).getAttribute("name"),'p');//translate input name
			}
			Element service=(Element)this.getService(); //get service node to form action term
			// The action functor is the lowercased fragment of the service name, so a service
			// element is required.
			this.action=this.NameToProlog(service.getAttribute("name"), 'a')+"(";
			
			for(int i=0;i<preconditions.getLength();i++){ //go through preconditions
				s="";
				Node aux=preconditions.item(i).getFirstChild(); //first child of precondition
				//check whether the precondition has acc as predicate
				NodeList preds= ((Element)aux).getElementsByTagName("predicate");
				boolean acc=false;
				for(int j=0;j<preds.getLength();j++){
					if(((Element)preds.item(j)).getAttribute("name").equalsIgnoreCase("acc")){
						acc=true;
					}
				}
				// A precondition mentioning acc anywhere must be an implies. Only its consequent
				// (second child) is translated, and the antecedent is dropped.
				if(acc){ //if acc predicate, then jump first to the consequent, if there is
					//and subsequently check that it is formatted correctly
					if(aux.getNodeName().equals("implies"))
						aux=aux.getFirstChild().getNextSibling();
					else throw new InvalidFormatException("acc");
				}
				if (i==0){ //self holds and the beginning of the poss rule if it is the first precondition
					NodeList n=((Element)preconditions.item(i)).getElementsByTagName("holds");
					// The state variable of the first holds found in the first precondition is
					// used for every hasinput literal.
					if(n.getLength()==0){ //if no holds then poss cannot be built
						throw new InvalidFormatException("holds");
					}					
					String statevar=this.NameToProlog(((Element)n.item(0)).getAttribute("state"), 'v');
					for(int j=0;j<inputArr.length;j++){
						s+="holds(hasinput("+inputArr[j]+"), "+statevar+"), ";
						this.action+=inputArr[j]+", ";
					}
					for(int j=0;j<numOfOutputs;j++)
						this.action+="_, ";					
					// Drops the trailing ", " left by the loops and closes the action term, or drops
					// the "(" when there are no inputs and no outputs.
					this.action=this.action.endsWith(", ")?this.action.substring(0,this.action.length()-2)+")":this.action.substring(0,this.action.length()-1);
					// Only the first precondition opens the rule. Example: inputs A and B, one
					// output and state variable Z give "poss(buy(A, B, _), Z_IN) :-
					// holds(hasinput(A), Z), holds(hasinput(B), Z), " before the first translated
					// condition.
					s="poss("+this.action+", Z_IN) :- "+s;					
				}
				s+=this.LogExpToProlog(aux)+", "; //append the prolog representation of the precondition
				toWrite+=s;
			}
			
			if(preconditions.getLength()==0) //no precondition, hence no holds: the poss rule cannot be built
				throw new InvalidFormatException("holds");
			// Replaces the ", " after the last condition with the period that ends the rule.
			toWrite=toWrite.substring(0,toWrite.length()-2) + "."+'\n';//erase the last comma and add end of rule
			// Appends to the file, creating it if absent, so repeated runs add rules after the
			// existing content. getBytes uses the platform default charset.
			try(OutputStream out = new BufferedOutputStream(Files.newOutputStream(output,CREATE,APPEND))){ //open file
				byte data[] = toWrite.getBytes();										//for writing
	            out.write(data, 0, data.length);         								//write
	            out.flush();															//flush stream
	            out.close();															//close
			}
		
		}catch(InvalidFormatException|IOException f){
			throw f;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see parser.Parser#writePost(org.w3c.dom.NodeList, org.w3c.dom.NodeList, java.nio.file.Path)
	 */
	@Override
	public void writePost(NodeList outputs, NodeList postcond, Path output) throws InvalidFormatException, IOException {
		String s= null; //conditions for the body of the update rule
		String rules="";
		String[] outputArr = new String[outputs.getLength()];
		try{
			for(int i=0;i<outputs.getLength();i++){
				outputArr[i]=this.NameToProlog(((Element)outputs.item(i)).getAttribute("name"),'p');
				// The action term built by writePre holds one "_" argument per output. Each output
				// name replaces the first remaining "_" argument, not an "_" inside a name, so
				// writePre must run first on this instance, and numOfOutputs there must match the
				// outputs given here. Example: "buy(A, B, _)" with output P becomes "buy(A, B, P)".
				this.action=this.action.replaceFirst("(?<=\\(|, )_(?=, |\\))", outputArr[i]);
			}
			// The layout is shared with StateUpdateToProlog: [0] and [3] are the two state
			// variables, [1] holds the additions and [2] the removals.
			String[] result={null,"","",null};
			String[] actual=null;
			String cond=null;
			List<Node> l;
			boolean ramify=false;
			for(int i=0;i<postcond.getLength();i++){
				// Each postcondition holds either an or of alternatives or a single alternative.
				// Every alternative must be an exists whose second child is the effect.
				Node eff=postcond.item(i).getFirstChild();
				l=new ArrayList<Node>();
				if(eff.getNodeName().equals("or")){
					NodeList aux = eff.getChildNodes();
					for(int j=0;j<aux.getLength();j++)
						l.add(aux.item(j));
				}else l.add(eff);
				cond=null;
				for(int j=0;j<l.size();j++){
					Node aux = l.get(j);
					if(aux.getNodeName().equals("exists"))
						aux=aux.getChildNodes().item(1);
					else throw new InvalidFormatException("exists");
					boolean globalAct=true;
					boolean check=false;
					switch(aux.getNodeName()){
					case("and"):
						actual=this.StateRHSToProlog(aux);
						cond=actual[4]; //conditions found by StateRHSToProlog
						check=Boolean.parseBoolean(actual[5]); //check if it is a ramify
						globalAct=Boolean.parseBoolean(actual[6]); //check if the whole rhs is global action
						// A ramify must come from the first postcondition. Any ramify after the
						// first postcondition, or any later postcondition following a ramify,
						// raises "ramify2".
						if(check){ 	//ramify is put by us, it should be a a separate postcondition rule
							if(i>0)	//and hence not together with other postcondition rules (which are grouped into update)
								throw new InvalidFormatException("ramify2");
						}else{		//in this case we have equalities
							if(i>0&&ramify)	//and maybe a ramify, and a mix of them is not accepted
								throw new InvalidFormatException("ramify2");
						}
						break;
					case("equal"):
						if(i>0&&ramify) 
							throw new InvalidFormatException("ramify2"); //see above
						actual=this.StateUpdateToProlog(aux); 
						break;
					case("ramify"): 				  //a ramify should always be a unique postcondition rule,
						if(i>0)      				  //therefore it should always be the first (alone) in this method
							throw new InvalidFormatException("ramify2"); //if not throw exception
						actual=this.StateUpdateToProlog(aux);
						globalAct=true;
						check=true;
						break;
					default:
						throw new InvalidFormatException("no-rhs");
					}
					if(i==0){
						ramify=check; //it can be beforehand whether it is a ramify or not, because it is either the first rhs
					}//if g
					if(cond!=null){ //if this postcondition rule has to go in the body
						if(s!=null)	//the build the rule body in this way
							s+=", "+cond;
						else s=cond;
					}//end if c
					// Global effects from the first postcondition set all four fields. Later ones
					// only extend additions and removals, and only when the first left them
					// non-empty.
					if(globalAct){ //in this case we need to put the actual in the nonabnormal rule
						if(i==0){ 
							System.arraycopy(actual, 0, result, 0, 4);
						}else{
							if(!result[1].equals(""))
								result[1]+=", "+actual[1];
							if(!result[2].equals(""))
								result[2]+=", "+actual[2];
						}
					}else{ //in this case in the abnormal rule
						if(!rules.equals(""))
							rules+=";"+'\n';
						if(cond!=null)
							rules+=cond+", ";
						if(check)
							rules+="ramify(";
						else rules+="update(";
						rules+=actual[0]+", "+"["+actual[1]+"], ["+actual[2]+"], "+actual[3]+")";
					}//end if g				
				}//end for elements of the postcond
			} //end for postcond
			
			
			String finale="";
			// The head uses the completed action term, so the outputs already appear in it.
			finale=finale+"state_update("+result[0]+", "+this.action+", "+result[3]+") :- ";
			if(s!=null){
				finale+=s+", ";
			}
			if(ramify){ //ramify rule, if so
				finale+="ramify(";
			}else finale+="update("; //update rule, otherwise
			finale+=result[0]+", ["+result[1];
			if(!result[1].equals(""))
				finale+=", ";
			// Every output is added to the additions list as hasoutput(P). Example: result[1]
			// "f(X)" and output P give "[f(X), hasoutput(P)]".
			for(int j=0;j<outputArr.length;j++)
				finale+="hasoutput("+outputArr[j]+"), ";
			// Drops the trailing ", ", if any, before closing the additions list.
			finale=(finale.endsWith(", ")?finale.substring(0,finale.length()-2):finale)+"], ["+result[2]+"], "+result[3]+").";
			finale+='\n';
			// The abnormal rule is written only when some effect was not global.
			if(!rules.equals(""))
				finale+="ab_state_update("+result[0]+", "+this.action+", "+result[3]+") :- "+rules+".\n";
			try(OutputStream out = new BufferedOutputStream(Files.newOutputStream(output,CREATE,APPEND))){ //open file
				byte data[] = finale.getBytes();										//for writing
	            out.write(data, 0, data.length);         								//write
	            out.flush();															//flush stream
			}
		
		}catch(InvalidFormatException|IOException f){
			throw f;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see parser.Parser#writeCR(org.w3c.dom.NodeList, java.nio.file.Path)
	 */
	@Override
	public void writeCR(NodeList CR, Path output) throws InvalidFormatException, IOException {
		String s="";
		try{
			for(int i=0;i<CR.getLength();i++){
				this.checkCR(CR.item(i));
				// Each causal expects a wrapper holding (cause, effect), with the effect checked
				// by checkCR. The output is "effect :- cause.".
				Node causes=CR.item(i).getFirstChild().getFirstChild();
				Node effect=causes.getNextSibling();
				s=s+this.LogExpToProlog(effect)+" :- "+this.LogExpToProlog(causes)+".\n";
			}
			try(OutputStream out = new BufferedOutputStream(Files.newOutputStream(output,CREATE,APPEND))){ //open file
				byte data[] = s.getBytes();
				out.write(data, 0, data.length);
				out.flush();
			}
		
		}catch(InvalidFormatException|IOException f){throw f;}
	}

	/* 
	 * (non-Javadoc)
	 * @see parser.Parser#writeGoals(org.w3c.dom.NodeList)
	 */
	@Override
	public String writeGoals(NodeList goals) throws InvalidFormatException {
		String s="";
		for(int i=0;i<goals.getLength();i++){
			if(i>0)
				s+=", ";
			s+=this.LogExpToProlog(goals.item(i).getFirstChild());
		}
		// Goals are joined as a conjunction; an empty list yields just ".".
		s+=".";
		return s;
	}

	@Override
	public CompoundTerm[] writeGoalsCT(NodeList goals)throws InvalidFormatException{
		CompoundTerm[] goalsCT=new CompoundTerm[goals.getLength()];
		for(int i=0;i<goals.getLength();i++){
			goalsCT[i]=this.LogExpToCompoundTerm(goals.item(i).getFirstChild());
		}
		return goalsCT;
	}
	
	
	/*
	 * CompoundTerm LogExpToCompoundTerm(Node expr): return the CompoundTerm representation of the XML expression expr.
	 * return CompoundTerm representation of expr
	 * throw InvalidFormatException if expr contains an invalid XML logical expression
	 */
	public CompoundTerm LogExpToCompoundTerm(Node expr) throws InvalidFormatException{
		try{
			if(expr==null){
				throw new InvalidFormatException("le");
			}
			NodeList children=null;
			Element p;
			String pred;
			int tocompute=0;
			switch(expr.getNodeName()){
			case("true"):
				return new Atom("true");
			case("false"):
				return new Atom("false");
			case("predicate"):
				p=(Element) expr;
				pred=p.getAttribute("name");
				if(!(pred.equalsIgnoreCase("poss")|pred.equalsIgnoreCase("causes")|pred.equalsIgnoreCase("acc")|pred.equalsIgnoreCase("init")|pred.equalsIgnoreCase("state_update"))){
					pred=this.NameToProlog(pred, 'a');
				}
				children=p.getChildNodes();
				tocompute=children.getLength();
				if(pred.equalsIgnoreCase("causes"))
					tocompute=tocompute-1;
				// The array is sized to all children, so for causes the last slot stays null.
				CompoundTerm[] termsprolog=new CompoundTerm[children.getLength()];
				for(int i=0;i<tocompute;i++){
					termsprolog[i]=this.TermToCompoundTerm(children.item(i));
				}
				return new CompoundTermImpl(pred, termsprolog);
			case("holds"):
				p=(Element) expr;
				// Records the state variable so callers can read it through getVariable. Entries
				// are neither removed nor deduplicated.
				this.variables.add(this.NameToProlog(p.getAttribute("state"), 'v'));
				return new CompoundTermImpl("holds", this.TermToProlog(expr.getFirstChild()), null);
			case("and"):
				children=expr.getChildNodes();
				termsprolog=new CompoundTerm[children.getLength()];
				for(int i=0;i<children.getLength();i++){
					termsprolog[i]=this.LogExpToCompoundTerm(children.item(i));
				}
				return new CompoundTermImpl(",",termsprolog);
			case("or"):
				children=expr.getChildNodes();
				termsprolog=new CompoundTerm[children.getLength()];
				for(int i=0;i<children.getLength();i++){
					termsprolog[i]=this.LogExpToCompoundTerm(children.item(i));
					
				}
				return new CompoundTermImpl(";",termsprolog);
			default:
				break;			
			}
			// Any other node name, including not and implies, yields null.
			return null;
		}catch(InvalidFormatException f){ throw f; }
	}

	
	/*
	 * CompoundTerm TermToCompoundTerm(Node term): return the CompoundTerm representation of the XML expression term.
	 * return CompoundTerm representation of term
	 * throw InvalidFormatException if term contains an invalid XML term
	 */
	public CompoundTerm TermToCompoundTerm(Node term) throws InvalidFormatException{
		try{
			if(term==null){
				throw new InvalidFormatException("te");
			}
			Element t=null;
			String type;
			String pred=null;
			NodeList childr=null;
			//for the term to be decoded
			CompoundTerm result;
			CompoundTerm[] termsprolog;
			int c=0;
			t=(Element) term;
			if(t.getNodeName().equals("var")){		//if the expression is of type var then it 
				//is either a variable and then correspond to a prolog variable,
				//else the associated value is a constant and correspond to a prolog constant
				if(t.hasAttribute("value")){
					return new Atom(this.NameToProlog(t.getAttribute("value"), 'l')); //which means we need to take the value
				}else if(t.hasAttribute("name")){ //which means we need to call NameToProlog with the identifier 'v'
					this.variables.add(this.NameToProlog(t.getAttribute("name"),'v')); //and add this variable to the corresponding list
					// A named variable is recorded in variables and yields null in the enclosing
					// argument array instead of a term.
					return null;
				}else
					throw new InvalidFormatException("var"); //var has something wrong, so the recursion is stopped                                          

			}//if - first child var
			type=t.getAttribute("type"); //in any other case, the term is a call to a fuction/predicate of some type
			if(type.startsWith("xs:")){ //in the case of decoding of a constant it is sufficient to get the node value
				return new Atom(term.getFirstChild().getTextContent());
			}else if(type.equals("HasInput") || type.equals("HasOutput")){
				pred=type.toLowerCase();
				childr=t.getChildNodes();
				termsprolog=new CompoundTerm[childr.getLength()];
				for(int j=0;j<childr.getLength();j++){
					termsprolog[j]=this.TermToCompoundTerm(childr.item(j));
				}
				return new CompoundTermImpl(pred,termsprolog);
			}else{
				pred=this.NameToProlog(t.getAttribute("type"), 'a'); //the name is found in the type label and indicates that it is the name of an action/fluent
				childr=t.getChildNodes(); //get the children and recursively call this function on them in order 
				//to obtain their translation
				for (int i=0;i<childr.getLength();i++){
					// Nodes whose names start with "#", such as text and comments, are skipped, so
					// the array holds only element children.
					if(!childr.item(i).getNodeName().startsWith("#")){
						c++;
					}
				}
				termsprolog=new CompoundTerm[c];
				int j=0;
				for(int i=0;i<childr.getLength();i++){
					if(!childr.item(i).getNodeName().startsWith("#")){
						termsprolog[j++]=this.TermToCompoundTerm(childr.item(i));
					}
				}
				result=new CompoundTermImpl(pred,termsprolog);
			}//end else
			return result;
		}catch(InvalidFormatException f){
			throw f; //I use one big try-catch statement which is thrown when 
		} //recursively call this method
	}	
	
	/*
	 * String LogExpToProlog(Node expr): return the prolog representation in string of the XML expression expr.
	 * 
	 * return prolog representation of expr
	 * throw InvalidFormatException if expr contains an invalid XML logical expression
	 */
	public String LogExpToProlog(Node expr) throws InvalidFormatException{
		try{
			if(expr==null){
				throw new InvalidFormatException("le");
			}
			String result=""; //string to be built and to be returned
			NodeList children=null; //used for the work on the subterms of expr
			Element p;
			String pred;
			String s;
			int tocompute=0; //number of children to translate
			switch(expr.getNodeName()){
			//in the case of a true or false expression, return their prolog equivalents
			case("true"):
				return "true";
			case("false"):
				return "false";
			//predicates are represented between <predicate> tags, the name and the terms can be found as children of the node
			case("predicate"):
				p=(Element) expr;
				pred=p.getAttribute("name"); //predicate name is found in the name attribute
				// These reserved names are written unchanged. Any other name must be an IRI with a
				// fragment.
				if((pred.equalsIgnoreCase("poss"))|(pred.equalsIgnoreCase("causes"))|(pred.equalsIgnoreCase("acc"))|(pred.equalsIgnoreCase("init"))|(pred.equalsIgnoreCase("state_update"))){
					result=result+pred+"(";
				}else result=result+this.NameToProlog(pred, 'a')+"(";
				children=p.getChildNodes();
				tocompute=children.getLength();
				// The last child of a causes predicate is left out of the argument list.
				if(pred.equalsIgnoreCase("causes"))
					tocompute=tocompute-1;
				for(int i=0;i<tocompute;i++){
					if(i>0)
						result=result+", ";
					result=result+this.TermToProlog(children.item(i)); //use the function for terms to exlore every child of the node and build the correct representation
				}//end for
				return result+")";
			//holds are translated into prolog as 
			case("holds"):
				p=(Element) expr;
				result=result+"holds("+this.TermToProlog(expr.getFirstChild());
				return result+", "+this.NameToProlog(p.getAttribute("state"), 'v')+")";
			//in the case of not, add to the string the explored formulas in prolog notation
			case("not"):
				return "not("+LogExpToProlog(expr.getFirstChild())+")"; //implements negation
			//as above for and
			case("and"):
				children=expr.getChildNodes();
				s="";
				for(int i=0;i<children.getLength();i++){
					if(i>0)
						s+=", ";
					s+=this.LogExpToProlog(children.item(i));
				}
				return s;
			//as above for or
			case("or"):
				children=expr.getChildNodes();
				s="";
				for(int i=0;i<children.getLength();i++){
					if(i>0)
						s+="; ";
					s+=this.LogExpToProlog(children.item(i));
					
				}
				return s;
			//implications are represented as "A-> B"
			case("implies"): 
				Node left=expr.getFirstChild(); //outermost logical expression
				Node right=left.getNextSibling();
				return LogExpToProlog(left)+"-> "+LogExpToProlog(right);
			//equivalences are represented by the double implication
			case("equivalent"):
				Node left1=expr.getFirstChild(); //outermost logical expression
				Node right1=left1.getNextSibling();
				// An equivalence becomes two implications joined by ",".
				return LogExpToProlog(left1)+"-> "+LogExpToProlog(right1)+", "+LogExpToProlog(right1)+"-> "+LogExpToProlog(left1); //just like above but in both directions
			case("equal"):
				Node left2=expr.getFirstChild();
				// A State-typed left side is rendered by TermToProlog as a state_update term, and
				// the right side is not read here.
				if(((Element)left2).getAttribute("type").equals("State")){ //if first child is state, then this equality is just syntactic sugar
					return this.TermToProlog(left2); //for representing state updates, it will be parsed into a fact for the state_update predicate in another function
				}else{ 	
				    //else it is just an arithmetical equality
					Node right2=left2.getNextSibling();
					return this.TermToProlog(left2)+" is "+this.TermToProlog(right2); //use of "is" for arithmetical operations
				}
			default:
				break;
			}//endsw;
			// Node names not handled above yield null rather than an exception.
			return null;
		}catch(InvalidFormatException f){				//I use one big try-catch statement which is thrown when
			throw f; 									// recursively call this method 
		}
	}//end LogExpToProlog

	/*
	 * String TermToProlog(Node term): return the prolog representation in string of the XML expression term.
	 * return prolog representation of term
	 * throw InvalidFormatException if term contains an invalid XML term
	 */
	public String TermToProlog(Node term) throws InvalidFormatException{
		try{
			if(term==null){
				throw new InvalidFormatException("te");
			}
			Element t=null;
			String type;
			String pred=null;
			NodeList childr=null;
			String res="";
			t=(Element) term;
			if(t.getNodeName().equals("var")){		//if the expression is of type var then it 
				//is either a variable and then correspond to a prolog variable,
				//else the associated value is a constant and correspond to a prolog constant
				if(t.hasAttribute("value")){
					return this.NameToProlog(t.getAttribute("value"), 'l'); //which means we need to take the value
				}else if(t.hasAttribute("name")){ //which means we need to call NameToProlog with the identifier 'v'
					return this.NameToProlog(t.getAttribute("name"),'v');
				}else
					throw new InvalidFormatException("var"); //var has something wrong, so the recursion is stopped                                          

			}//if - first child var
			type=t.getAttribute("type"); //in any other case, the term is a call to a fuction/predicate of some type
			if(t.getNodeName().equals("empty"))
				return res;
			else if(type.equals("State")){
				childr=t.getElementsByTagName("term");
				// This uses the second and fifth "term" descendants in document order, plus the
				// element following this State term. The positions are fixed, so a different
				// nesting picks other terms.
				return "state_update("+this.TermToProlog(childr.item(4))+", " +this.TermToProlog(childr.item(1))+ ", "+ this.TermToProlog(t.getNextSibling())+")";
			}else{
				if(t.getNodeName().equals("minus")){
					// minus is rejected in terms; it is accepted only inside the state equalities
					// handled by StateUpdateToProlog.
					throw new InvalidFormatException("minus");					
				}else if(t.getNodeName().equals("plus")){
					Element t2=(Element) term.getFirstChild();
					if(t2.getNodeName().equals("var")){
						// A plus becomes a list cell with the var operand as tail: plus(var ?s, t)
						// gives "[T|S]", where T is the translation of t. When the first operand
						// is not a var, it is the head.
						res=res+"["+this.TermToProlog(t2.getNextSibling())+"|"+this.TermToProlog(t2)+"]";
					}else res=res+"["+this.TermToProlog(t2)+"|"+this.TermToProlog(t2.getNextSibling())+"]";
					return res;
				}else if(t.getNodeName().equals("circ")){
					childr=t.getChildNodes(); //the children are listed separated by commas
					for(int i=0;i<childr.getLength();i++){
						if(i>0)
							res+=", ";
						res+=this.TermToProlog(childr.item(i));
					}
					return res;
				}else{
					if(type.startsWith("xs:")){ //in the case of decoding of a constant it is sufficient to get the node value
						return term.getFirstChild().getTextContent();
					}else if(type.equals("HasInput") || type.equals("HasOutput")){
						pred=type.toLowerCase()+"(";
						childr=t.getChildNodes();
						for (int i=0;i<childr.getLength();i++){
							if(i>0) pred+=", ";
							pred+=this.TermToProlog(childr.item(i));
						}
						res=pred+")";
					}else{
						pred=this.NameToProlog(t.getAttribute("type"), 'a')+"("; //the name is found in the type label and indicates that it is the name of an action/fluent
						childr=t.getChildNodes(); //get the children and recursively call this function on them in order 
				 		//to obtain their translation into prolog notation
					 	for (int i=0;i<childr.getLength();i++){
					 		if(!childr.item(i).getNodeName().startsWith("#"))
					 		pred=pred+this.TermToProlog(childr.item(i))+", "; //recursive call of this method
					 	}
					 	res=pred.endsWith(", ")?pred.substring(0, pred.length()-2)+")":pred.substring(0, pred.length()-1); //remove last comma and add ")", or remove "(" if no arguments
					}
				}//end else
			}//end else
			return res;
		}catch(InvalidFormatException f){
			throw f; //I use one big try-catch statement which is thrown when 
		} //recursively call this method
	}
		
	

	public String[] StateRHSToProlog(Node rhs)throws InvalidFormatException{
		NodeList rhsg = rhs.getChildNodes();
		// [0] to [3] are as in StateUpdateToProlog. [4] holds the accumulated conditions or null,
		// [5] is read by writePost as the ramify flag, and [6] tells whether the effect is global.
		String[] result={"","","","", null, "false", "false"};
		boolean updated=false;
		try{
			for(int i=0;i<rhsg.getLength();i++){
				String name=rhsg.item(i).getNodeName();
				if(name.equals("equal") || name.equals("ramify")){
					String[] update= this.StateUpdateToProlog(rhsg.item(i));
					if(name.equals("ramify"))
						result[5]=update[4]; //StateUpdateToProlog marks a ramify in [4]
					// The first equal or ramify sets all four fields. Later ones append to
					// additions and removals with ", ".
					if(!updated){
						System.arraycopy(update, 0, result, 0, 4);
						updated=true;
					}else{
						result[1]+=", "+update[1];
						result[2]+=", "+update[2];
					}
				}else{
					Element e = (Element) rhsg.item(i);
					NodeList preds= e.getElementsByTagName("predicate");
					boolean acc=false;
					for(int j=0;j<preds.getLength();j++){
						if(((Element)preds.item(j)).getAttribute("name").equalsIgnoreCase("acc")){
							acc=true;
						}
					}
					// A child without acc becomes a condition and makes the effect global.
					if(!acc){
						if(result[4]==null)
							result[4]=this.LogExpToProlog(rhsg.item(i));
						else result[4]+=", "+this.LogExpToProlog(rhsg.item(i));
						result[6]="true";
					}else{
						// With acc, the effect counts as global only for forall(_, not(predicate
						// acc)). [6] reflects the last non-update child examined.
						if(!e.getNodeName().equals("forall")||!e.getFirstChild().getNextSibling().getNodeName().equals("not")||!e.getFirstChild().getNextSibling().getFirstChild().getNodeName().equals("predicate")){
							result[6]="false";
						}else{
							Element no=(Element)e.getFirstChild().getNextSibling().getFirstChild();
							if(!no.getAttribute("name").equalsIgnoreCase("acc"))
								result[6]="false";
							else result[6]="true";
						}						
					} //if acc
				}//if equals
			}//for
			return result;
			
		}catch(InvalidFormatException f){
			throw f;
		}
		
	}//StateRHSToProlog
		
	
	public String[] StateUpdateToProlog(Node updateExpr)throws InvalidFormatException{
		String[] result={"","","","","false"}; //state2, additions, removals, state1, global action
		try{
			switch(updateExpr.getNodeName()){ 
			case("ramify"): //if ramify, the children fill the fields in order
				result[4]="true";
				NodeList ch=updateExpr.getChildNodes();
				// The children of ramify fill [0], [1], [2] and [3] in order.
				for(int i=0;i<ch.getLength();i++){
					result[i]=this.TermToProlog(ch.item(i));
				}
				break;
				
			case("equal"): //equality
				Node t=null;
				Node num=null;
				Node left=updateExpr.getFirstChild();
				Node right=left.getNextSibling();
				// One side must be a var and the other a plus or minus expression, or both sides
				// must be vars. The lone var goes to [3], and the var inside the expression goes
				// to [0].
				if(right.getNodeName().equals("minus")||right.getNodeName().equals("plus")){
					t=left;
					num=right;
				}else if(left.getNodeName().equals("minus")||left.getNodeName().equals("plus")){
					t=right;
					num=left;
				}else if(!left.getNodeName().equals("var")||!right.getNodeName().equals("var"))
					throw new InvalidFormatException("wrong-rhs");
				else t=left;
				if(!t.getNodeName().equals("var"))
					throw new InvalidFormatException("wrong-rhs");
				Element t1=(Element)t;
				//if an equality of two variables, then no additions/removals but copy state1 to state2
				result[3]=this.NameToProlog(t1.getAttribute("name"), 'v');
				// With two vars there are no additions or removals, and [0] stays empty.
				if(num==null){
					result[1]="";
					result[2]="";
				}else{
					switch(num.getNodeName()){
					case("minus"): //if a minus term
						Element op1=(Element)num.getFirstChild(); //it was translated into prolog into a term:(X1-X2)
						switch(op1.getNodeName()){
						case("var"): //if first operand is variable, it means we have removals
							result[0]=this.NameToProlog(op1.getAttribute("name"), 'v');
							result[2]=this.TermToProlog(op1.getNextSibling());
							break;
						// Example: equal(var ?z, minus(plus(var ?y, A), R)) gives [3]="Z",
						// [0]="Y", [1]=A and [2]=R, with A and R as translated by TermToProlog.
						case("plus"): //if first operand is a plus, it could mean additions and removals
							Element op2=(Element)op1.getFirstChild();
							if(op2.getNodeName().equals("var")){
								result[0]=this.NameToProlog(op2.getAttribute("name"), 'v');
								result[1]=this.TermToProlog(op2.getNextSibling());
								result[2]=this.TermToProlog(op1.getNextSibling());
							}else{
								result[1]=this.TermToProlog(op2);
								result[0]=this.NameToProlog(((Element)op2.getNextSibling()).getAttribute("name"), 'v');
								result[2]=this.TermToProlog(op1.getNextSibling());
							}
							break;
						default: throw new InvalidFormatException("wrong-rhs");
						}
						break;
					case("plus"): //if a plus term
						op1=(Element)num.getFirstChild(); //it was translated into: (X1+X2)
						switch(op1.getNodeName()){ //if first operand variable, only sum
						case("var"):
							result[0]=this.NameToProlog(op1.getAttribute("name"), 'v');
							result[1]=this.TermToProlog(op1.getNextSibling());
							break;
						case("term"): //in prolog one can only know that additions has been done, but we cannot know the specific elements
							result[1]=this.TermToProlog(op1);
							Element op2=(Element)op1.getNextSibling();
							switch(op2.getNodeName()){
							case("var"):
								result[0]=this.NameToProlog(op2.getAttribute("name"), 'v');
								break;
							case("minus"): //if additions and removals, obviously some of them are exactly cancelled 
								Element op3=(Element)op2.getFirstChild();//but in the prolog representation it will be a term without removals
								result[0]=this.NameToProlog(op3.getAttribute("name"), 'v');
								result[2]=this.TermToProlog(op3.getNextSibling());
								break;
							default: throw new InvalidFormatException("wrong-rhs");
							}
							break;
						case("minus"): //as above above but not such a term
							op2=(Element)op1.getFirstChild();
							if(op2.getNodeName().equals("var")){
								result[0]=this.NameToProlog(op2.getAttribute("name"), 'v');
								result[1]=this.TermToProlog(op1.getNextSibling());
								result[2]=this.TermToProlog(op2.getNextSibling());
							}else throw new InvalidFormatException("wrong-rhs");
							break;
						default: throw new InvalidFormatException("wrong-rhs");
						}
						break;
					default: throw new InvalidFormatException("wrong-rhs");
					}//switch
				}//else
				break;
			default: throw new InvalidFormatException("wrong-rhs");
			}//switch
			return result;
		}catch(InvalidFormatException f){
			throw f;
		}
	}//StateUpdateToProlog
	
	public void checkCR(Node c) throws InvalidFormatException{
		// The required shape is c > first child > second child, which must be a causes predicate
		// with exactly six child nodes. Anything else raises "pred-cr" or "sixpred-cr".
		if(c.getFirstChild()==null||c.getFirstChild().getFirstChild()==null||c.getFirstChild().getFirstChild().getNextSibling()==null||!c.getFirstChild().getFirstChild().getNextSibling().getNodeName().equals("predicate")){
			throw new InvalidFormatException("pred-cr");
		}else{
			Element pred= (Element) c.getFirstChild().getFirstChild().getNextSibling();
			if(!pred.getAttribute("name").equalsIgnoreCase("causes")){
				throw new InvalidFormatException("pred-cr");
			}else if(pred.getChildNodes().getLength()!=6)
				throw new InvalidFormatException("sixpred-cr");
		}
	}
	
	/*
	 * String NameToProlog(String name, char ident): translate name into a prolog identifiers according to ident.
	 * If ident='a' or ident='p' then name is an IRI, check it and then use the fragment
	 * else if ident='v' then name is a variableName, then drop its first character and uppercase the rest; otherwise just return it.
	 * return prolog-complying name
	 * throw InvalidFormatException 
	 */
	public String NameToProlog(String name, char ident) throws InvalidFormatException{
		// A null or empty name raises "iriv" for every ident.
		if(name==null || name.equals("")){
			throw new InvalidFormatException("iriv");
		}
		// For 'a' and 'p', name must parse as an IRI without violations and must carry a fragment.
		// An IRI ending in #Buy gives "buy" for 'a' and "BUY" for 'p'.
		if(ident=='a'||ident=='p'){
			IRI iri;
			iri=new IRIFactoryImpl().create(name);
			if(iri.hasViolation(false)){
				throw new InvalidFormatException("iri");
			}else if(iri.getRawFragment()==null){
				throw new InvalidFormatException("irif");
			}
			else if(ident=='a')
				return iri.getRawFragment().toLowerCase(); //if ident is a, then it is an action/fluent
			else return iri.getRawFragment().toUpperCase(); //if ident is p, then it is a parameter, hence return the uppercase IRI fragment
		}else if(ident=='v'){
			// Drops the first character and uppercases the rest: "?price" gives "PRICE", and a
			// one-character name gives "". Any other ident, such as 'l', returns name unchanged.
			return name.substring(1).toUpperCase(); //uppercase for variable names!
		}else return name;
	}

	/**
	 * Throws IndexOutOfBoundsException unless 0 <= i < getSize().
	 */
	public String getVariable(int i) {
		return this.variables.get(i);
	}

	public int getSize() {
		return this.variables.size();
	}
}
