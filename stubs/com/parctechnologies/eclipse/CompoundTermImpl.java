// Stand-in for ECLiPSe's Java interface (its jar is not served): a Prolog term functor(args...).
package com.parctechnologies.eclipse;

public class CompoundTermImpl implements CompoundTerm {
	private final String functor;
	private final Object[] args;

	public CompoundTermImpl(String functor, Object[] args) {
		this.functor = functor;
		this.args = args;
	}

	public CompoundTermImpl(String functor, Object arg1, Object arg2) {
		this(functor, new Object[] {arg1, arg2});
	}

	public String functor() {
		return functor;
	}

	public int arity() {
		return args.length;
	}

	public Object arg(int i) {
		return args[i - 1];
	}
}
