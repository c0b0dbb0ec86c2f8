/*
 * Unchecked exception that carries a short reason code. The parser's write and goal methods
 * declare it for a section that does not conform. toString maps each known code to a fixed message
 * naming the failed check, and falls back to a generic message for any other code. The text is
 * built only when toString is called.
 */
package parser;

public class InvalidFormatException extends RuntimeException {
    /**
     * Reason code chosen by the thrower, for example "pred" or "iri". It is never passed to the
     * superclass, so getMessage() returns null and only toString renders the text.
     */
    private String reason;

    /**
     * Accepts any string, including an unknown code, which is only interpreted later in toString.
     */
    public InvalidFormatException(String reason){
        this.reason = reason;
    }

    public String toString(){
        // A String switch compares with equals, so codes match case-sensitively. A null reason
        // makes this switch throw NullPointerException.
        switch(reason) {
            case "inp":
                return "Input is not a valid input formula. No HasInput fluent found.";
            case "outp":
                return "Output is not a valid output formula. No HasOutput fluent found.";
            case "pred":
                return "Precondition isn't a valid action precondition axiom. No poss predicate found.";
            // The "-post" and "-cr" suffixes report the same missing-predicate check against a
            // postcondition or a causal relationship instead of a precondition.
            case "pred-post":
                return "Postcondition isn't a valid state update axiom. No poss predicate found.";
            case "pred-cr":
                return "Causal relationship is invalid. No causes predicate found.";
            case "binpred":
                return "Precondition isn't a valid action precondition axiom. Poss predicate must be binary.";
            case "binpred-post":
                return "Postcondition isn't a valid state update axiom. Poss predicate must be binary.";
            case "sixpred-cr":
                return "Causal relationship is invalid. Causes predicate must have six arguments.";
            case "exists":
                return "Postcondition isn't a valid state update axiom. No existential quantification found.";
            case "existsequal":
                return "Postcondition isn't a valid state update axiom. No existential quantification or equality found.";
            case "no-rhs":
                return "Postcondition isn't a valid state update axiom. No state update found.";
            case "wrong-rhs":
                return "Postcondition isn't a valid state update axiom. Invalid state update found.";
            case "minus":
                return "Subtraction of states can only be part of a state update axiom.";
            case "ramify":
                return "Postcondition isn't a valid state update axiom. Invalid ramify syntax.";
            case "ramify2":
                return "Regular postconditions and ramify clauses cannot co-exist in a service specification.";
            case "iri":
                return "IRI syntax violation.";
            case "irif":
                return "Attempted translation of an IRI without a fragment.";
            case "iriv":
                return "Attempted translation of an empty IRI or variable name.";
            case "le":
                return "Attempted translation of an empty logical expression.";
            case "te":
                return "Attempted translation of an empty term.";
            case "acc":
                return "Precondition isn't a valid action precondition axiom. Accidents are specified incorrectly.";
            case "action":
                return "Postconditions refer to different services";
            case "holds":
                return "Precondition isn't a valid action precondition axiom. No holds predicate found.";
            case "var":
                return "Variable tags must have either a name or a value attribute";
            // Any unlisted code, such as "Pred" differing only in case, ends here and yields this
            // generic text instead of failing.
            default:
                return "Invalid format for a precondition or postcondition.";
        }
    }
}
