package com.obladex.uwk;

/**
 * A Variable that stands for another one, chosen by getVariable. The choice is made again
 * whenever one of the dependencies changes, and the observers of the multiplexer are then told.
 * Values, writes and validation go to the chosen variable.
 */
public abstract class Multiplexer extends SimpleVariable {
	private final Variable[] m_Dependencies;
	private final Object m_Lock = new Object();
	private Variable m_Current;
	private Forwarder m_Forwarder;
	/** Skips the notification that each dependency's addObserver sends at once. */
	private boolean m_Constructing = true;

	/**
	 * Passes the changes of the chosen variable on to the observers of the multiplexer. The
	 * notification that addObserver sends at once is skipped.
	 */
	private class Forwarder implements Observer {
		private volatile boolean m_Ready;

		@Override
		public void valueChanged(Observable observable) {
			if (m_Ready) {
				fireChangeEvent();
			}
		}
	}

	public Multiplexer(Variable... dependencies) {
		super(null);
		m_Dependencies = dependencies;
		for (Variable dependency : dependencies) {
			dependency.addObserver(o -> {
				if (!m_Constructing) {
					select(dependency);
					fireChangeEvent();
				}
			});
		}
		m_Constructing = false;
	}

	/**
	 * Gives the variable to stand for. The dependency is the one that changed, or the first one
	 * when the value is first needed.
	 */
	public abstract Variable getVariable(Variable dependency);

	private Variable current() {
		synchronized (m_Lock) {
			if (m_Current != null) {
				return m_Current;
			}
		}
		return select(m_Dependencies.length > 0 ? m_Dependencies[0] : null);
	}

	private Variable select(Variable dependency) {
		Variable next = getVariable(dependency);
		Variable old;
		Forwarder oldForwarder;
		Forwarder forwarder = new Forwarder();
		synchronized (m_Lock) {
			if (next == m_Current) {
				return next;
			}
			old = m_Current;
			oldForwarder = m_Forwarder;
			m_Current = next;
			m_Forwarder = forwarder;
		}
		if (old != null) {
			old.removeObserver(oldForwarder);
		}
		if (next != null) {
			next.addObserver(forwarder);
		}
		forwarder.m_Ready = true;
		return next;
	}

	@Override
	public Object getValue() {
		Variable current = current();
		return (current == null) ? null : current.getValue();
	}

	/**
	 * The multiplexer's own validator runs first, then the chosen variable's checks.
	 */
	@Override
	public void setValue(Object value) {
		super.validate(value);
		Variable current = current();
		if (current != null) {
			current.setValue(value);
		}
	}

	@Override
	public void validate(Object value) {
		super.validate(value);
		Variable current = current();
		if (current != null) {
			current.validate(value);
		}
	}
}
