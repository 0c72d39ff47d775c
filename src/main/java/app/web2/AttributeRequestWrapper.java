/*
 * Overlays a private attribute map on a wrapped servlet request. Writes and removals touch only
 * the local map, and reads check it first before falling back to the wrapped request's attributes.
 */
package app.web2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.HashMap;

public class AttributeRequestWrapper extends HttpServletRequestWrapper
{
    protected HashMap<String, Object> attributes = new HashMap<String, Object>();

    public AttributeRequestWrapper(HttpServletRequest request)
    {
        super(request);
    }

    public Object getAttribute(String name)
    {
        // The test uses containsKey rather than a null check, so setAttribute(name, null) hides a
        // wrapped value and getAttribute then returns null.
        if (this.attributes.containsKey(name))
        {
            return this.attributes.get(name);
        } else
        {
            return super.getAttribute(name);
        }
    }

    public void setAttribute(String name, Object object)
    {
        this.attributes.put(name, object);
    }

    public void removeAttribute(String name)
    {
        // Only the local entry is removed, so a same-named attribute on the wrapped request shows
        // through again.
        if (this.attributes.containsKey(name))
        {
            this.attributes.remove(name);
        }
    }

}
