/*
 * Contract for error entries that give a code and a message, either plain, localized or filled
 * with parameters.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @Description 社保错误信息枚举接口
 */
public interface IHCSIErrInfoEnum {

    String getErrInfo();

    LocaleString getErrInfoLocaleString();

    String getErrInfo(Object... params);

    String getInfo(Object... params);

    String getErrCode();
}
