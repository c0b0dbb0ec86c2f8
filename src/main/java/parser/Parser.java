package parser;

import com.parctechnologies.eclipse.CompoundTerm;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a service document, checked against an XML Schema, into a DOM, then appends the
 * precondition, postcondition and causal-relationship sections to a given output file. The getters
 * read from the DOM that parse() initializes, so they belong after a successful parse(). The
 * NodeLists they return are what the write methods take; for example, getPre() and getInp()
 * together feed writePre(). writePre alone also needs the number of outputs. A section that does not
 * conform raises InvalidFormatException, whose code names the failed check, and a failed write
 * raises IOException. writeGoals and writeGoalsCT render the same goals, one as a string and one
 * as CompoundTerm values.
 */
public interface Parser {

    /**
     * Initialize the DOM in the Parser
     * @param serviceUrl URL to the service document
     * @param schemaUrl URL to the XML Schema the service document is checked against
     * @return boolean success or failure of operation
     */
    boolean parse(URL serviceUrl, URL schemaUrl) throws ParserConfigurationException, SAXException, IOException;

    /**
     *
     * @return <input> element of the DOM
     */
    NodeList getInp();


    /**
     *
     * @return <output> element of the DOM
     */
    NodeList getOutp();


    /**
     *
     * @return <precondition> element of the DOM
     */
    NodeList getPre();


    /**
     *
     * @return <postcondition> element of the DOM
     */
    NodeList getPost();

    /**
     *
     * @return <causal> elements of the DOM
     */
    NodeList getCR();

    /**
     *
     * @return <goal> elements of the DOM
     */
    NodeList getGoals();

    /**
     *
     * @return <QoSProfile> elements of the DOM
     */
    NodeList getQoSProfiles();

    /**
     *
     * @return <QoSConstraint> elements for specific service profile
     */
    NodeList getQoSConstraints(Node profileNode);

    /**
     *
     * @return name of the operator element, the first child of the constraint node
     */
    String getQoSOperator(Node constraintNode);

    /**
     *
     * @return URI in the type of the operator's first <term> child not typed xs:
     */
    String getQoSAttribute(Node constraintNode);

    /**
     *
     * @return float value of the operator's first <term> child typed xs:
     */
    float getQoSValue(Node constraintNode);

    /**
     *
     * @return <service> root element of the service document
     */
    Node getService();

    /**
     *
     * @param inputs <input> elements of the DOM
     * @param preconditions <precondition> elements of the DOM
     * @param numOfOutputs number of <output> elements of the service
     * @param output path to the output file
     * @throws InvalidFormatException writePre failed due to <precondition> not conforming
     * @throws IOException writePre could not write its output
     */
    void writePre(NodeList inputs, NodeList preconditions, int numOfOutputs, Path output) throws InvalidFormatException, IOException;

    /**
     *
     * @param outputs <output> elements of the DOM
     * @param postcond <postcondition> elements of the DOM
     * @param output path to the output file
     * @throws InvalidFormatException writePost failed due to <postcondition> not conforming
     * @throws IOException writePost could not write its output
     */
    void writePost(NodeList outputs, NodeList postcond, Path output) throws InvalidFormatException, IOException;

    /**
     *
     * @param crNode <causal> elements of the DOM
     * @param outputPath path to the output file
     * @throws InvalidFormatException writeCR failed due to <causal> not conforming
     * @throws IOException writeCR could not write its output
     */
    void writeCR(NodeList crNode, Path outputPath) throws InvalidFormatException, IOException;

    /**
     * Write goals as a ground formula to a string
     */
    String writeGoals(NodeList goalsNode) throws InvalidFormatException;

    /**
     * Write goals as a CompoundTerm array
     */
    CompoundTerm[] writeGoalsCT(NodeList goalsNode) throws InvalidFormatException;
}
