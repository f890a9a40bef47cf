package core;

/**
 * A GL program: its shader source files and the names AdaGL.createProgram gives it (pg is 0 until
 * it is linked). "-.vs" or "-.fs" as a file means the base shader's source.
 */
public final class Program
{
    public int vs, fs, pg;
    public String vsFile, fsFile;

    public Program(String vsFile, String fsFile)
    {
        this.vsFile = vsFile;
        this.fsFile = fsFile;
    }
}
