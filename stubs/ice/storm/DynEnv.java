package ice.storm;

import ice.pilots.html4.DNode;

import java.io.IOException;

/**
 * Stand-in for the script engine's environment: converts between script values and Java
 * values. Script numbers are Doubles, booleans Booleans, strings Strings; a method value is a
 * Method that calls the node's execDynamicMethod.
 */
public class DynEnv {

  /** The value of a call that returns nothing. */
  public static final Object VOID = new Object();

  /** A method of a DOM node as a script value. */
  public class Method {
    private DNode node;
    private String name;

    Method(DNode node, String name) {
      this.node = node;
      this.name = name;
    }

    public Object call(Object[] args) {
      return node.execDynamicMethod(name, args, DynEnv.this);
    }
  }

  public String toStr(Object o) {
    if (o == null) return null;
    if (o instanceof Double) {
      double d = ((Double)o).doubleValue();
      if (d == (int)d) return String.valueOf((int)d);
    }
    return o.toString();
  }

  public String toStr(Object[] args, int i) {
    return toStr(args[i]);
  }

  public int toInt(Object o) {
    if (o instanceof Number) return ((Number)o).intValue();
    if (o instanceof Boolean) return ((Boolean)o).booleanValue() ? 1 : 0;
    try {
      return (int)Double.parseDouble(toStr(o).trim());
    } catch (RuntimeException ex) {
      return 0;
    }
  }

  public int toInt(Object[] args, int i) {
    return toInt(args[i]);
  }

  /**
   * Script truth: null, false, 0, NaN and "" are false.
   */
  public boolean toBoolean(Object o) {
    if (o == null || o == VOID) return false;
    if (o instanceof Boolean) return ((Boolean)o).booleanValue();
    if (o instanceof Number) {
      double d = ((Number)o).doubleValue();
      return d != 0 && !Double.isNaN(d);
    }
    if (o instanceof String) return ((String)o).length() > 0;
    return true;
  }

  public Object toNative(Object o) {
    return o == VOID ? null : o;
  }

  public Object toNative(Object[] args, int i) {
    return toNative(args[i]);
  }

  public Object wrapInt(int i) {
    return new Double(i);
  }

  public Object wrapBoolean(boolean b) {
    return b ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * A numeric string becomes a number, anything else stays a string.
   */
  public Object wrapDoubleOrString(String s) {
    try {
      return new Double(s.trim());
    } catch (NumberFormatException ex) {
      return s;
    }
  }

  public Object wrapVoid() {
    return VOID;
  }

  public RuntimeException wrapException(IOException ex) {
    return new RuntimeException(ex.getMessage(), ex);
  }

  public Object wrapMethod(DNode node, String name) {
    return new Method(node, name);
  }
}
