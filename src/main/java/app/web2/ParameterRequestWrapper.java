/*
 * Request wrapper that serves parameters from its own sorted map, built from a caller-supplied map
 * plus later additions, and ignores the wrapped request's parameters. Attributes are stored in the
 * same map, and parameter reads go through a cache filled on the first getParameterMap call.
 */
package app.web2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class ParameterRequestWrapper extends HttpServletRequestWrapper {


    private final Map<String, String[]> params;

    public ParameterRequestWrapper(HttpServletRequest request, Map<String, String[]> parameters) {
        super(request);
        // The TreeMap keeps names sorted for getParameterNames. The value arrays are shared with
        // the caller's map, not copied.
        this.params = new TreeMap<String, String[]>();
        if (parameters != null) {
            this.params.putAll(parameters);
        }
    }

    public void addParameters(Map<String, String[]> parameters) {
        this.params.putAll(parameters);
    }

    public void setAttribute(String key, Object value) {
        // The attribute becomes a one-element parameter holding value.toString(), so getAttribute
        // returns that string rather than the original object.
        this.params.put(key, new String[] { value.toString()} );
    }

    public void removeAttribute(String key) {
        this.params.remove(key);
    }

    public Object getAttribute(String key) {
       String[] value = this.params.get(key);
       if ( value != null ) return value[0];
       return null;
   }
    
    public String getParameter(String name) {
        String[] paramArray = getParameterMap().get(name);
        if (paramArray != null) {
            // Only the first value is returned; for id=[7, 8] this gives 7.
            return paramArray[0];
        } else {
            return null;
        }
    }

    public Map<String, String[]> getParameterMap() {
            if (this.parameterCache == null) {
                this.parameterCache = new TreeMap<String, String[]>();
                this.parameterCache.putAll(this.params);
            }
            return Collections.unmodifiableMap(this.parameterCache);
        }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

	/**
	 * Filled once and never refreshed. After the first parameter read, addParameters, setAttribute
	 * and removeAttribute still change what getAttribute sees, but not getParameter,
	 * getParameterValues or getParameterNames.
	 */
	private Map<String, String[]> parameterCache = null;
}
