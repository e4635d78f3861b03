/*
 * Backs a form text area whose current value lives in an attribute and whose default value is
 * captured lazily from the element's first text child. The first call to getDefaultValue, getValue
 * or setValue runs recordDefaultValue, which fills both values. Reset and form submission build on
 * those accessors. Rows and columns come from attributes with fixed fallbacks. Script access goes
 * through toDynamicId, which maps a name to a positive field id, a negative method id or 0, and 0
 * passes the request on to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {
	/**
	 * Null until the first capture, and the value accessors use that null as the "not captured
	 * yet" flag; setting a default directly before any read therefore also skips the capture.
	 */
	private String defaultValue;

	public final static int DEFAULT_ROWS_COUNT = 3;
	public final static int DEFAULT_COLS_COUNT = 20;

	protected DTextAreaElement(DDocument doc, int id) {
		super(doc, id);
	}

	/**
	 * On the first read or set, the first child's text is captured into both the default and the
	 * current value. Later reads return the stored default.
	 */
	public String getDefaultValue() {
		if (defaultValue == null) {
			recordDefaultValue();
		}
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String accessKey) {
		setAttribute(4, accessKey);
	}

	public boolean getDisabled() {
		// Only presence counts: any non-null attribute value, even an empty string, reads as
		// disabled, and setDisabled writes null for false.
		return getAttribute(38) != null;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public boolean getReadOnly() {
		return getAttribute(89) != null;
	}

	public void setReadOnly(boolean readOnly) {
		setAttribute(89, readOnly ? "readonly" : null);
	}

	public int getTabIndex() {
		return -1;
	}
	public void setTabIndex(int tabIndex) {
	}

	public String getType() {
		return "textarea";
	}

	/**
	 * The first call here, in getDefaultValue or in setValue also overwrites the current value with
	 * the child text. After that, only setValue changes it.
	 */
	public String getValue() {
		if (defaultValue == null) {
			recordDefaultValue();
		}
		return getAttribute(114);
	}

	private String script_getValue() {
		String result = getValue();
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void setValue(String value) {
		// the child text is captured first, so that a later first read keeps this value
		if (defaultValue == null) {
			recordDefaultValue();
		}
		setAttribute(114, value);
	}

	// Event dispatching
	public void dispatchSelection(int start, int end) {
		DOMEvent de = doc.createDOMEvent(17);
		de.target = this;
		doc.processEvent(de);
	}

	public int getCols() {
		// With no attribute the result is 20; an attribute string is handed to CSSUtil.parseInt
		// with 20 as its second argument.
		int cols = DEFAULT_COLS_COUNT;
		String colsStr = getAttribute(28);
		if (colsStr != null) {
			cols = CSSUtil.parseInt(colsStr, cols);
		}
		return cols;
	}

	public void setCols(int value) {
		setAttribute(28, Integer.toString(value));
	}

	public int getRows() {
		// Same scheme as getCols, with 3 when the attribute is absent.
		int rows = DEFAULT_ROWS_COUNT;
		String rowsStr = getAttribute(92);
		if (rowsStr != null) {
			rows = CSSUtil.parseInt(rowsStr, rows);
		}
		return rows;
	}

	public void setRows(int value) {
		setAttribute(92, Integer.toString(value));
	}

	public void blur() {
		doc.getDomView().processBlurCall(this);
	}

	public void focus() {
		doc.getDomView().processFocusCall(this);
	}

	public void select() {
		doc.getDomView().processSelectCall(this);
	}

	void recordData(FormSubmitData data, Object submitSource) {
		// A disabled text area adds nothing to the submitted data; otherwise its name and the
		// current value after fixValue are sent.
		if (!getDisabled()) {
			data.appendData(getNameForServer(), fixValue(getValue()));
		}
	}

	void reset() {
		// getDefaultValue runs first and, on a fresh element, captures the child text, so reset
		// always lands on the initial text or a default set later.
		setValue(getDefaultValue());
	}

	/**
	 * setDefaultValue must come before setValue: setValue calls back here while defaultValue is
	 * null, so the reverse order would recurse without end. Only a Text first child counts; any
	 * other first child or none gives "" for both values, and a first child "hi" gives "hi" for
	 * both.
	 */
	private void recordDefaultValue() {
		Node n = getFirstChild();
		if (n != null && (n instanceof Text)) {
			String s = ((Text)n).getData();
			setDefaultValue(s);
			setValue(s);
		} else {
			setDefaultValue("");
			setValue("");
		}
	}

	public void dispatchChange() {
		DOMEvent de = doc.createDOMEvent(18);
		de.target = this;
		doc.processEvent(de);
	}

	/* scripting support methods */

	private final static int
		Field_accessKey = 1,
		Field_cols = 2,
		Field_defaultValue = 3,
		Field_disabled = 4,
		Field_form = 5,
		Field_readOnly = 7,
		Field_rows = 8,
		Field_tabIndex = 9,
		Field_type = 10,
		Field_value = 11;

	private final static int
		Method_blur = -1,
		Method_focus = -2,
		Method_select = -3;

	public Object getDynamicValue(String name, DynEnv env) {
		int id = toDynamicId(name);
		// Negative ids are methods, handed back as wrapped callables for the script to invoke;
		// positive ids are fields read below.
		if (id < 0) {
			return env.wrapMethod(this, name);
		} else if (id > 0) {
			return getDynamicValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		// Method names cannot be assigned.
		if (id < 0) {
			return 2;
		} else if (id > 0) {
			return setDynamicValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return execDynamicMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	private Object getDynamicValue(int key_id, DynEnv env) {
		switch (key_id) {
			case Field_accessKey : return getAccessKey();
			case Field_cols : return env.wrapInt(getCols());
			case Field_defaultValue : return getDefaultValue();
			case Field_disabled : return env.wrapBoolean(getDisabled());
			case Field_form : return getDForm();
			case Field_readOnly : return env.wrapBoolean(getReadOnly());
			case Field_rows : return env.wrapInt(getRows());
			case Field_tabIndex : return env.wrapInt(getTabIndex());
			case Field_type : return getType();
			case Field_value : return script_getValue();
		}
		return null;
	}

	// 1 = value accepted, 2 = read-only / not handled
	private int setDynamicValue(int key_id, Object value, DynEnv env) {
		switch (key_id) {
			case Field_accessKey :
				setAccessKey(env.toStr(value));
				return 1;
			case Field_cols :
				setCols(env.toInt(value));
				return 1;
			case Field_defaultValue :
				setDefaultValue(env.toStr(value));
				return 1;
			case Field_disabled :
				setDisabled(env.toBoolean(value));
				return 1;
			case Field_form :
				// form cannot be assigned by scripts.
				return 2;
			case Field_readOnly :
				setReadOnly(env.toBoolean(value));
				return 1;
			case Field_rows :
				setRows(env.toInt(value));
				return 1;
			case Field_tabIndex :
				setTabIndex(env.toInt(value));
				return 1;
			case Field_value :
				setValue(env.toStr(value));
				return 1;
		}
		return 2;
	}

	private Object execDynamicMethod(int key_id, Object[] args, DynEnv env) {
		switch (key_id) {
			case Method_blur : blur(); break;
			case Method_focus : focus(); break;
			case Method_select : select();
		}
		return env.wrapVoid();
	}

	/**
	 * The length, and for lengths 4, 5 and 8 the first letter, narrows the name to one candidate,
	 * which must then match exactly; the == test only short-cuts the same String object. Example:
	 * "rows" has length 4 and starts with 'r', giving Field_rows, while "rowz" picks the same
	 * candidate, fails equals and gives 0.
	 */
	private static int toDynamicId(String s) {
		int id = 0;
		String guess = null;
		switch (s.length()) {
			case 8 :
				switch (s.charAt(0)) {
					case 'd' :
						guess = "disabled"; id = Field_disabled; break;
					case 'r' :
						guess = "readOnly"; id = Field_readOnly; break;
					case 't' :
						guess = "tabIndex"; id = Field_tabIndex; break;
				}
				break;
			case 6 :
				// Length 6 has a single candidate, so the first letter is not checked.
				guess = "select"; id = Method_select; break;
			case 5 :
				switch (s.charAt(0)) {
					case 'f' :
						guess = "focus"; id = Method_focus; break;
					case 'v' :
						guess = "value"; id = Field_value; break;
				}
				break;
			case 4 :
				switch (s.charAt(0)) {
					case 'b' :
						guess = "blur"; id = Method_blur; break;
					case 'c' :
						guess = "cols"; id = Field_cols; break;
					case 'f' :
						guess = "form"; id = Field_form; break;
					case 'r' :
						guess = "rows"; id = Field_rows; break;
					case 't' :
						guess = "type"; id = Field_type; break;
				}
				break;
			case 9 :
				guess = "accessKey"; id = Field_accessKey; break;
			case 12 :
				guess = "defaultValue"; id = Field_defaultValue; break;
		}
		if (guess != null && (guess == s || guess.equals(s))) {
			return id;
		}
		return 0;
	}
}
