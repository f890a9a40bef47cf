package adapter;

/**
 * One call-stack frame as the script debugger shows it.
 */
public final class DuFi {
	public final String script;
	public final String func;
	public final int base;
	public final int pc;

	public DuFi(String script, String func, int base, int pc) {
		this.script = script;
		this.func = func;
		this.base = base;
		this.pc = pc;
	}
}
