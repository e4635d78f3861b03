package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLIFrameElement;

/**
 * Script access goes through getDynamicValue and setDynamicValue. Names are resolved by
 * toDynamicId to the Field_ ids, which the switch cases use as literals.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement
{
    private static final int Field_align = 1;
    private static final int Field_border = 2;
    private static final int Field_contentDocument = 3;
    private static final int Field_document = 4;
    private static final int Field_frameBorder = 5;
    private static final int Field_height = 6;
    private static final int Field_longDesc = 7;
    private static final int Field_marginHeight = 8;
    private static final int Field_marginWidth = 9;
    private static final int Field_scrolling = 10;
    private static final int Field_src = 11;
    private static final int Field_width = 12;

    protected DIFrameElement(DDocument ddoc, int index)
    {
	super(ddoc, index);
    }

    public String getFrameBorder()
    {
	return getAttribute(43);
    }

    public void setFrameBorder(String frameBorder)
    {
	setAttribute(43, frameBorder);
    }

    public String getHeight()
    {
	return getAttribute(45);
    }

    public void setHeight(String height)
    {
	setAttribute(45, height);
    }

    public String getLongDesc()
    {
	return getAttribute(56);
    }

    public void setLongDesc(String longDesc)
    {
	setAttribute(56, longDesc);
    }

    public String getSrc()
    {
	return getAttribute(102);
    }

    public void setSrc(String src)
    {
	setAttribute(102, src);
    }

    public String getScrolling()
    {
	return getAttribute(97);
    }

    public void setScrolling(String scrolling)
    {
	setAttribute(97, scrolling);
    }

    public String getWidth()
    {
	return getAttribute(119);
    }

    public void setWidth(String width)
    {
	setAttribute(119, width);
    }

    public String getBorder()
    {
	return getAttribute(13);
    }

    public void setBorder(String border)
    {
	setAttribute(13, border);
    }

    public String getMarginHeight()
    {
	return getAttribute(57);
    }

    public void setMarginHeight(String marginHeight)
    {
	setAttribute(57, marginHeight);
    }

    public String getMarginWidth()
    {
	return getAttribute(58);
    }

    public void setMarginWidth(String marginWidth)
    {
	setAttribute(58, marginWidth);
    }

    public org.w3c.dom.Document getContentDocument()
    {
	Object dObject = getEmbeddedDocument();
	// Anything the frame embeds that is not a DOM Document, including null, is reported as null.
	if ((dObject instanceof org.w3c.dom.Document))
	    return (org.w3c.dom.Document)dObject;
	else
	    return null;
    }

    /**
     * Unlike getContentDocument, this hands scripts whatever object is embedded, not only DOM
     * documents.
     */
    private Object script_getContentDocument()
    {
	return getEmbeddedDocument();
    }

    // Falls back to a stand-in whose location.href maps onto the src attribute
    private Object script_getDocument()
    {
	Object o = script_getContentDocument();
	if (o == null)
	    o = new dochack(this);
	return o;
    }

    public String getAlign()
    {
	return getAttribute(6);
    }

    public void setAlign(String align)
    {
	setAttribute(6, align);
    }

    public Object getDynamicValue(String key, DynEnv env)
    {
	// An id of 0 means the name is not an iframe property, so the superclass handles it.
	int id = toDynamicId(key);
	if (id < 0)
	    return env.wrapMethod(this, key);
	if (id > 0)
	    return getDynamicValue(id, env);
	return super.getDynamicValue(key, env);
    }

    public int setDynamicValue(String key, Object value, DynEnv env)
    {
	int id = toDynamicId(key);
	if (id < 0)
	    return 2;
	if (id > 0)
	    return setDynamicValue(id, value, env);
	return super.setDynamicValue(key, value, env);
    }

    /**
     * The cases must stay in step with the Field_ constants and with toDynamicId.
     */
    private Object getDynamicValue(int key_id, DynEnv env)
    {
	switch (key_id)
	{
	case 1: // '\001'
	    return getAlign();

	case 2: // '\002'
	    return getBorder();

	case 3: // '\003'
	    return script_getContentDocument();

	case 4: // '\004'
	    return script_getDocument();

	case 5: // '\005'
	    return getFrameBorder();

	case 6: // '\006'
	    return getHeight();

	case 7: // '\007'
	    return getLongDesc();

	case 8: // '\b'
	    return getMarginHeight();

	case 9: // '\t'
	    return getMarginWidth();

	case 10: // '\n'
	    return getScrolling();

	case 11: // '\013'
	    return getSrc();

	case 12: // '\f'
	    return getWidth();
	}
	return null;
    }

    /**
     * Returns 1 when the value was stored and 2 when this class does not store it. contentDocument
     * (3) and document (4) have no case, so they are read-only here.
     */
    private int setDynamicValue(int key_id, Object value, DynEnv env)
    {
	switch (key_id)
	{
	case 1: // '\001'
	    setAlign(env.toStr(value));
	    return 1;

	case 2: // '\002'
	    setBorder(env.toStr(value));
	    return 1;

	case 5: // '\005'
	    setFrameBorder(env.toStr(value));
	    return 1;

	case 6: // '\006'
	    setHeight(env.toStr(value));
	    return 1;

	case 7: // '\007'
	    setLongDesc(env.toStr(value));
	    return 1;

	case 8: // '\b'
	    setMarginHeight(env.toStr(value));
	    return 1;

	case 9: // '\t'
	    setMarginWidth(env.toStr(value));
	    return 1;

	case 10: // '\n'
	    setScrolling(env.toStr(value));
	    return 1;

	case 11: // '\013'
	    setSrc(env.toStr(value));
	    return 1;

	case 12: // '\f'
	    setWidth(env.toStr(value));
	    return 1;
	}
	return 2;
    }

    /**
     * Maps a script property name to one of the Field_ ids, or 0 when the name is not an iframe
     * property, so the caller falls through to the superclass.
     */
    private static int toDynamicId(String fieldName)
    {
	int id = 0;
	String guess = null;
	switch (fieldName.length())
	{
	case 3: // '\003'
	    guess = "src";
	    id = 11;
	    break;

	case 5: // '\005'
	    switch (fieldName.charAt(0))
	    {
	    case 97: // 'a'
		guess = "align";
		id = 1;
		break;

	    case 119: // 'w'
		guess = "width";
		id = 12;
		break;
	    }
	    break;

	case 6: // '\006'
	    switch (fieldName.charAt(0))
	    {
	    case 98: // 'b'
		guess = "border";
		id = 2;
		break;

	    case 104: // 'h'
		guess = "height";
		id = 6;
		break;
	    }
	    break;

	case 8: // '\b'
	    switch (fieldName.charAt(0))
	    {
	    case 100: // 'd'
		guess = "document";
		id = 4;
		break;

	    case 108: // 'l'
		guess = "longDesc";
		id = 7;
		break;
	    }
	    break;

	case 9: // '\t'
	    guess = "scrolling";
	    id = 10;
	    break;

	case 11: // '\013'
	    switch (fieldName.charAt(0))
	    {
	    case 102: // 'f'
		guess = "frameBorder";
		id = 5;
		break;

	    case 109: // 'm'
		guess = "marginWidth";
		id = 9;
		break;
	    }
	    break;

	case 12: // '\f'
	    guess = "marginHeight";
	    id = 8;
	    break;

	case 15: // '\017'
	    guess = "contentDocument";
	    id = 3;
	    break;
	}
	// The length and first character only pick a candidate name; this full comparison confirms it,
	// so a name of the right length and first letter, such as "sxx", still yields 0. The == test
	// is a shortcut for the same String instance. A null name throws at length().
	if (guess != null && (guess == fieldName || guess.equals(fieldName)))
	    return id;
	else
	    return 0;
    }

    /**
     * Lets document.location.href work on a frame with no embedded document. getLocation returns
     * this object, so reading or writing location.href reads or writes the frame's src attribute.
     */
    public static class dochack
    {

	public Object getLocation()
	{
	    return this;
	}

	public void setHref(String href)
	{
	    e.setSrc(href);
	}

	public String getHref()
	{
	    return e.getSrc();
	}

	private DIFrameElement e;

	public dochack(DIFrameElement e)
	{
	    this.e = e;
	}
    }

}
