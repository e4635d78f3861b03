/*
 * Exposes an iframe element's attributes to DOM callers through getters and setters, and to script
 * by property name. Each DOM accessor reads or writes one numbered attribute slot through the
 * inherited getAttribute and setAttribute. Script reads and writes call toDynamicId to turn a name
 * into a Field_ id and then dispatch on that id, and any name it does not match goes on to
 * DElement. The document property can also return a nested helper, so script can set src through
 * document.location.href even when nothing is embedded.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLIFrameElement;

/**
 * Script access goes through getDynamicValue and setDynamicValue. Names are resolved by
 * toDynamicId to the Field_ ids that the switch cases use.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement
{
    /**
     * These ids only need to be distinct and positive, because toDynamicId uses 0 to mean the name
     * is not an iframe property.
     */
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

    /**
     * Only a DOM Document is returned. Any other embedded object, or none, gives null, whereas the
     * script path below returns the raw embedded object.
     */
    public org.w3c.dom.Document getContentDocument()
    {
	Object dObject = getEmbeddedDocument();
	if ((dObject instanceof org.w3c.dom.Document))
	    return (org.w3c.dom.Document)dObject;
	else
	    return null;
    }

    private Object script_getContentDocument()
    {
	return getEmbeddedDocument();
    }

    // Falls back to a stand-in whose location.href maps onto the src attribute
    private Object script_getDocument()
    {
	// When nothing is embedded, a dochack bound to this element is returned. Script that writes
	// document.location.href then changes src instead of failing on null.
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
	// An id of 0 means the name is not one of this element's, so the lookup continues in DElement.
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
     * The two document cases return objects, and every other case returns attribute text. An id
     * outside 1 to 12 yields null.
     */
    private Object getDynamicValue(int key_id, DynEnv env)
    {
	switch (key_id)
	{
	case Field_align:
	    return getAlign();

	case Field_border:
	    return getBorder();

	case Field_contentDocument:
	    return script_getContentDocument();

	case Field_document:
	    return script_getDocument();

	case Field_frameBorder:
	    return getFrameBorder();

	case Field_height:
	    return getHeight();

	case Field_longDesc:
	    return getLongDesc();

	case Field_marginHeight:
	    return getMarginHeight();

	case Field_marginWidth:
	    return getMarginWidth();

	case Field_scrolling:
	    return getScrolling();

	case Field_src:
	    return getSrc();

	case Field_width:
	    return getWidth();
	}
	return null;
    }

    private int setDynamicValue(int key_id, Object value, DynEnv env)
    {
	// Each string property is converted with env.toStr, stored, and reported as 1. contentDocument
	// and document have no case here, so writing them reports 2 and changes nothing.
	switch (key_id)
	{
	case Field_align:
	    setAlign(env.toStr(value));
	    return 1;

	case Field_border:
	    setBorder(env.toStr(value));
	    return 1;

	case Field_frameBorder:
	    setFrameBorder(env.toStr(value));
	    return 1;

	case Field_height:
	    setHeight(env.toStr(value));
	    return 1;

	case Field_longDesc:
	    setLongDesc(env.toStr(value));
	    return 1;

	case Field_marginHeight:
	    setMarginHeight(env.toStr(value));
	    return 1;

	case Field_marginWidth:
	    setMarginWidth(env.toStr(value));
	    return 1;

	case Field_scrolling:
	    setScrolling(env.toStr(value));
	    return 1;

	case Field_src:
	    setSrc(env.toStr(value));
	    return 1;

	case Field_width:
	    setWidth(env.toStr(value));
	    return 1;
	}
	return 2;
    }

    /**
     * The length, and the first character where two names share a length, pick one candidate name,
     * which is then confirmed by a full comparison. For example, "width" has length 5 and starts
     * with 'w', so the guess is "width" and the result is 12. "wrong" reaches the same guess but
     * fails the comparison and returns 0. A null name throws from length().
     */
    private static int toDynamicId(String fieldName)
    {
	int id = 0;
	String guess = null;
	switch (fieldName.length())
	{
	case 3:
	    guess = "src";
	    id = Field_src;
	    break;

	case 5:
	    switch (fieldName.charAt(0))
	    {
	    case 'a':
		guess = "align";
		id = Field_align;
		break;

	    case 'w':
		guess = "width";
		id = Field_width;
		break;
	    }
	    break;

	case 6:
	    switch (fieldName.charAt(0))
	    {
	    case 'b':
		guess = "border";
		id = Field_border;
		break;

	    case 'h':
		guess = "height";
		id = Field_height;
		break;
	    }
	    break;

	case 8:
	    switch (fieldName.charAt(0))
	    {
	    case 'd':
		guess = "document";
		id = Field_document;
		break;

	    case 'l':
		guess = "longDesc";
		id = Field_longDesc;
		break;
	    }
	    break;

	case 9:
	    guess = "scrolling";
	    id = Field_scrolling;
	    break;

	case 11:
	    switch (fieldName.charAt(0))
	    {
	    case 'f':
		guess = "frameBorder";
		id = Field_frameBorder;
		break;

	    case 'm':
		guess = "marginWidth";
		id = Field_marginWidth;
		break;
	    }
	    break;

	case 12:
	    guess = "marginHeight";
	    id = Field_marginHeight;
	    break;

	case 15:
	    guess = "contentDocument";
	    id = Field_contentDocument;
	    break;
	}
	// The == test is a quick path when the very same String instance is passed in, and equals
	// handles every other case.
	if (guess != null && (guess == fieldName || guess.equals(fieldName)))
	    return id;
	else
	    return 0;
    }

    /**
     * getLocation returns the helper itself, so script's location.href reads and writes the owning
     * element's src attribute.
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
