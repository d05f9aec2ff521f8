/*
 * Stand-in for the outside class com.ibm.misc.Debug, which can't be had: a trace writer.
 * getInstance gives null unless the system property "pkcs11impl.debug" names the component
 * (or says "all"); the trace goes to System.err.
 */
package com.ibm.misc;

public class Debug {

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        String on = System.getProperty("pkcs11impl.debug");
        if (on == null || !(on.equals("all") || ("," + on + ",").contains("," + name + ",")))
            return null;
        return new Debug(name);
    }

    private void print(String className, String method, String text) {
        System.err.println("[" + name + "] " + className + "." + method + ": " + text);
    }

    public void entry(long type, String className, String method) {
        print(className, method, "entry");
    }

    public void entry(long type, String className, String method, Object arg) {
        print(className, method, "entry " + arg);
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
        print(className, method, "entry " + arg1 + ", " + arg2);
    }

    public void entry(long type, String className, String method, Object[] args) {
        print(className, method, "entry " + java.util.Arrays.toString(args));
    }

    public void exit(long type, String className, String method) {
        print(className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result) {
        print(className, method, "exit " + result);
    }

    public void text(long type, String className, String method, String text) {
        print(className, method, text);
    }

    public void exception(long type, String className, String method, Throwable t) {
        print(className, method, "exception " + t);
    }
}
