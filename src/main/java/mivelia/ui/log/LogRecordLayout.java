/*
 * Adapts an untyped layout object to Layout<ILoggingEvent> by casting it to a Logback
 * PatternLayout in the constructor and forwarding each doLayout call to it.
 */
package mivelia.ui.log;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

/**
 * Layout that delegates formatting to a Logback pattern layout.
 *
 */
public class LogRecordLayout extends LayoutBase<ILoggingEvent> {

    private final PatternLayout _patlayout;

    public LogRecordLayout(Object layout) {
        _patlayout = (PatternLayout) layout;
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        return _patlayout.doLayout(event);
    }

}
