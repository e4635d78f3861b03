/*
 * Keeps a reference to a generated document and passes both transform calls on to it. Scripts read
 * or assign that document through the XMLDocument property and call transformNode and
 * transformNodeToObject; toDynamicId maps those names to a positive field id or negative method
 * ids, and 0 sends any other name to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.io.IOException;

import org.w3c.dom.Document;

public class DXmlElement extends DElement {
	/**
	 * Null until setGeneratedDocument runs; both transform methods dereference it, so calling them
	 * before that throws NullPointerException.
	 */
	private DDocument genDoc;

	protected DXmlElement(DDocument doc, int id) {
		super(doc, id);
	}

	void setGeneratedDocument(DDocument d) {
		genDoc = d;
	}

	public Document getGeneratedDocument() {
		return genDoc;
	}

	protected String transformNode(Document stylesheet) throws IOException {
		return genDoc.transformNode(stylesheet);
	}

	protected void transformNodeToObject(
			Document stylesheet, Document result) throws IOException {
		genDoc.transformNodeToObject(stylesheet, result);
	}

	/* scripting support methods */

	private final static int
		Field_XMLDocument = 1;

	private final static int
		Method_transformNode = -1,
		Method_transformNodeToObject = -2;

	public Object getDynamicValue(String name, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return env.wrapMethod(this, name);
		}
		else if (id > 0) {
			return getDynamicValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return 2;
		}
		else if (id > 0) {
			return setDynamicValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			try {
				return execDynamicMethod(id, args, env);
			} catch (IOException ex) {
				// An IOException from a transform reaches the script as the environment's wrapped
				// exception.
				throw env.wrapException(ex);
			}
		}
		return super.execDynamicMethod(name, args, env);
	}

	protected Object getDynamicValue(int key_id, DynEnv env) {
		switch (key_id) {
			case Field_XMLDocument : return getGeneratedDocument();
		}
		return null;
	}

	// 1 = value accepted, 2 = read-only / not handled
	private int setDynamicValue(int key_id, Object value, DynEnv env) {
		if (key_id == Field_XMLDocument) {
			// The value is unwrapped and cast to DDocument; a native object of another type throws
			// ClassCastException.
			setGeneratedDocument((DDocument)env.toNative(value));
			return 1;
		}
		return 2;
	}

	protected Object execDynamicMethod(int key_id, Object[] args, DynEnv env) 
			throws IOException {
		switch(key_id) {
			case Method_transformNode: {
				return transformNode((Document)env.toNative(args, 0));
			}
			case Method_transformNodeToObject : {
				transformNodeToObject(
					(Document)env.toNative(args, 0),
					(Document)env.toNative(args, 1));
				// transformNodeToObject writes into its result argument, so the script gets the
				// void value back.
				break;
			}
		}
		return env.wrapVoid();
	}

	/**
	 * Each of the three names has its own length, so the length alone picks the candidate before
	 * the exact check.
	 */
	private static int toDynamicId(String s) {
		int id = 0;
		String guess = null;
		int s_length = s.length();
		if (s_length == 11) {
			guess = "XMLDocument"; id = Field_XMLDocument;
		}
		else if (s_length == 13) {
			guess = "transformNode"; id = Method_transformNode;
		}
		else if (s_length == 21) {
			guess = "transformNodeToObject"; id = Method_transformNodeToObject;
		}
		if (guess != null && (guess == s || guess.equals(s))) {
			return id;
		}
		return 0;
	}
}
