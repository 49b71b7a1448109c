/* Stand-in for the IDE's action event of a command component: a #{Bean.method} action names a
 * handler method of the page's backing class. */
package com.sun.rave.insync.live;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodBindDesignEvent {
    private static final Pattern BINDING = Pattern.compile("#\\{\\s*[\\w$]+\\.(\\w+)\\s*\\}");

    private final MethodBindDesignProperty property;

    MethodBindDesignEvent(MethodBindDesignProperty property) {
        this.property = property;
    }

    /** The handler method of a #{Bean.method} action, else null */
    public String getHandlerName() {
        String source = property.getValueSource();
        Matcher m = BINDING.matcher(source == null ? "" : source);
        return m.matches() ? m.group(1) : null;
    }

    /** The string literal the handler returns, else null */
    public Object getHandlerMethodReturn() {
        String handler = getHandlerName();
        return handler == null ? null : property.bean.model.getHandlerReturn(handler);
    }

    public void setHandlerMethodReturn(Object value) {
        property.bean.model.setHandlerReturn(getHandlerName(), (String)value);
    }
}
