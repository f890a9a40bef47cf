/*
 * Unchecked exception for shader definition, parsing and build failures.
 */
package engine;

public class ShaderException extends RuntimeException {

    public ShaderException() {
    }

    public ShaderException(String string) {
        super(string);
    }
    
}
