package adapter;

/**
 * One script variable as the script debugger shows it.
 */
public interface DuVi {
	DuVi[] getChildren();

	String getName();

	int getType();

	String getValue();

	boolean hasChildren();

	boolean isRefer();

	void setName(String name);
}
