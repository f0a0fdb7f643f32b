package com.ibm.xsp.rcp;

import org.eclipse.ui.part.ViewPart;

/**
 * Xsp rcp context implementation.  This exposes ability to get to Xsp RCP view.
 *
 */
public class RcpContext implements IRcpContext {

    /**
     * The view this context exposes, as set in the constructor.
     */
    private XspViewPart _viewPart;
    
    public RcpContext(XspViewPart vp) {
        _viewPart = vp;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.xsp.rcp.IRcpContext#getViewPart()
     */
    public ViewPart getViewPart() {
        // Returned as the base ViewPart type, as the interface requires.
        return _viewPart;
    }
        
}
