// Stand-in for ECLiPSe's Java interface (its jar is not served): a Prolog term as DOMParser2
// builds it, with no Prolog engine behind it.
package com.parctechnologies.eclipse;

public interface CompoundTerm {
	String functor();

	int arity();

	/**
	 * The i-th argument, counted from 1 as in Prolog's arg/3. A null argument stands for a fresh
	 * Prolog variable.
	 */
	Object arg(int i);
}
