/*
 * Stand-in for the platform's TipsSupport: a control that shows tips.
 */
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {

    void addTips(Tips tips);
}
