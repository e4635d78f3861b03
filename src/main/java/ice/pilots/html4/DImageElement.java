/*
 * Exposes an img element's attributes as DOM getters and setters and as script properties. Most
 * accessors map onto one numbered attribute slot through the inherited getAttribute and
 * setAttribute, while isMap is a boolean carried by whether its attribute is present. Script
 * access uses toDynamicId to resolve a name to a Field_ id, dispatches through private switch
 * methods, and passes names it does not recognise to DElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLImageElement;

public class DImageElement extends DElement implements HTMLImageElement
{
    private static final int Field_align = 1;
    private static final int Field_alt = 2;
    private static final int Field_border = 3;
    private static final int Field_height = 4;
    private static final int Field_hspace = 5;
    private static final int Field_isMap = 6;
    private static final int Field_longDesc = 7;
    private static final int Field_lowSrc = 8;
    private static final int Field_src = 9;
    private static final int Field_useMap = 10;
    private static final int Field_vspace = 11;
    private static final int Field_width = 12;

    protected DImageElement(DDocument ddoc, int index)
    {
	super(ddoc, index);
    }

    public String getLowSrc()
    {
	return null;
    }

    public void setLowSrc(String lowSrc) {}  // currently cannot be set

    public String getAlt()
    {
	return getAttribute(8);
    }

    public void setAlt(String alt)
    {
	setAttribute(8, alt);
    }

    public String getHeight()
    {
	return getAttribute(45);
    }

    public void setHeight(String height)
    {
	setAttribute(45, height);
    }

    public boolean getIsMap()
    {
	// True whenever the attribute has a value. setIsMap stores the fixed text "ismap" for true and
	// null for false.
	return getAttribute(51) != null;
    }

    public void setIsMap(boolean isMap)
    {
	setAttribute(51, isMap?  "ismap": null);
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

    public String getUseMap()
    {
	return getAttribute(112);
    }

    public void setUseMap(String useMap)
    {
	setAttribute(112, useMap);
    }

    public String getWidth()
    {
	return getAttribute(119);
    }

    public void setWidth(String width)
    {
	setAttribute(119, width);
    }

    public String getAlign()
    {
	return getAttribute(6);
    }

    public void setAlign(String align)
    {
	setAttribute(6, align);
    }

    public String getBorder()
    {
	return getAttribute(13);
    }

    public void setBorder(String border)
    {
	setAttribute(13, border);
    }

    public String getHspace()
    {
	return getAttribute(48);
    }

    public void setHspace(String hspace)
    {
	setAttribute(48, hspace);
    }

    public String getVspace()
    {
	return getAttribute(118);
    }

    public void setVspace(String vspace)
    {
	setAttribute(118, vspace);
    }

    /**
     * A missing height reads in script as the empty string rather than null. Text that is present
     * goes through env.wrapDoubleOrString, so script gets whatever that conversion yields.
     */
    private Object script_getHeight(DynEnv env)
    {
	String s = getHeight();
	return s == null? "": env.wrapDoubleOrString(s);
    }

    /**
     * Handles width the same way script_getHeight handles height.
     */
    private Object script_getWidth(DynEnv env)
    {
	String s = getWidth();
	return s == null? "": env.wrapDoubleOrString(s);
    }

    public Object getDynamicValue(String key, DynEnv env)
    {
	// An id of 0 means the name is not an image property, so DElement resolves it.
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
     * Height and width go through the script_ wrappers, and isMap is boxed by env.wrapBoolean. The
     * rest return attribute text as stored. Ids outside 1 to 12 give null.
     */
    private Object getDynamicValue(int key_id, DynEnv env)
    {
	switch (key_id)
	{
	case Field_align:
	    return getAlign();

	case Field_alt:
	    return getAlt();

	case Field_border:
	    return getBorder();

	case Field_height:
	    return script_getHeight(env);

	case Field_hspace:
	    return getHspace();

	case Field_isMap:
	    return env.wrapBoolean(getIsMap());

	case Field_longDesc:
	    return getLongDesc();

	case Field_lowSrc:
	    return getLowSrc();

	case Field_src:
	    return getSrc();

	case Field_useMap:
	    return getUseMap();

	case Field_vspace:
	    return getVspace();

	case Field_width:
	    return script_getWidth(env);

	default:
	    return null;
	}
    }

    private int setDynamicValue(int key_id, Object value, DynEnv env)
    {
	// Every id from 1 to 12 has a case and reports 1. isMap converts its value with env.toBoolean
	// and the others use env.toStr, so only an unknown id reports 2.
	switch (key_id)
	{
	case Field_align:
	    setAlign(env.toStr(value));
	    return 1;

	case Field_alt:
	    setAlt(env.toStr(value));
	    return 1;

	case Field_border:
	    setBorder(env.toStr(value));
	    return 1;

	case Field_height:
	    setHeight(env.toStr(value));
	    return 1;

	case Field_hspace:
	    setHspace(env.toStr(value));
	    return 1;

	case Field_isMap:
	    setIsMap(env.toBoolean(value));
	    return 1;

	case Field_longDesc:
	    setLongDesc(env.toStr(value));
	    return 1;

	case Field_lowSrc:
	    setLowSrc(env.toStr(value));
	    return 1;

	case Field_src:
	    setSrc(env.toStr(value));
	    return 1;

	case Field_useMap:
	    setUseMap(env.toStr(value));
	    return 1;

	case Field_vspace:
	    setVspace(env.toStr(value));
	    return 1;

	case Field_width:
	    setWidth(env.toStr(value));
	    return 1;

	default:
	    return 2;
	}
    }

    /**
     * Five names have length 6, so the first letter 'h' needs a second test on the last character.
     * Tracing "height": the length is 6, the first letter is 'h' and the last is 't', so the guess
     * is "height", equals succeeds, and the result is 4. "header" ends in 'r', matches no inner
     * case, leaves the guess null, and returns 0.
     */
    private static int toDynamicId(String fieldName)
    {
	int id = 0;
	String guess = null;
	switch (fieldName.length())
	{
	case 3:
	    switch (fieldName.charAt(0))
	    {
	    case 'a':
		guess = "alt";
		id = Field_alt;
		break;

	    case 's':
		guess = "src";
		id = Field_src;
		break;
	    }
	    break;

	case 5:
	    switch (fieldName.charAt(0))
	    {
	    case 'a':
		guess = "align";
		id = Field_align;
		break;

	    case 'i':
		guess = "isMap";
		id = Field_isMap;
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
		switch (fieldName.charAt(5))
		{
		case 'e':
		    guess = "hspace";
		    id = Field_hspace;
		    break;

		case 't':
		    guess = "height";
		    id = Field_height;
		    break;
		}
		break;

	    case 'l':
		guess = "lowSrc";
		id = Field_lowSrc;
		break;

	    case 'u':
		guess = "useMap";
		id = Field_useMap;
		break;

	    case 'v':
		guess = "vspace";
		id = Field_vspace;
		break;
	    }
	    break;

	case 8:
	    guess = "longDesc";
	    id = Field_longDesc;
	    break;

	default:
	    break;
	}
	// A guessed name must still match exactly, so a name with the right length and letters but
	// different text is rejected.
	if (guess != null && (guess == fieldName || guess.equals(fieldName)))
	    return id;
	else
	    return 0;
    }

}
