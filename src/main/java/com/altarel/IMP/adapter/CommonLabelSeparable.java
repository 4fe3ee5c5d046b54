/*
 * Answers every separator query with the two fixed flags given at construction, whatever item is
 * asked about.
 */
package com.altarel.IMP.adapter;

import com.altarel.widget.RealListItemSeparable;

public class CommonLabelSeparable implements RealListItemSeparable {
    private boolean m_flag;
    private boolean mDrawOnThis;
    
    public CommonLabelSeparable(boolean bflag, boolean drawonthis)
    {
        m_flag = bflag;
        mDrawOnThis = drawonthis;
    }
    
    public boolean shouldDrawOnThis() {
        return mDrawOnThis;
    }

    /**
     * The item argument is ignored; every item gets the same answer.
     */
    public boolean shouldSeparate(Object arg0) {
        return m_flag;
    }
}
