// Stand-in for ECLiPSe's Java interface (its jar is not served): a Prolog atom, a term of arity 0.
package com.parctechnologies.eclipse;

public class Atom implements CompoundTerm {
	private final String name;

	public Atom(String name) {
		this.name = name;
	}

	public String functor() {
		return name;
	}

	public int arity() {
		return 0;
	}

	public Object arg(int i) {
		throw new IndexOutOfBoundsException("an atom has no arguments");
	}
}
