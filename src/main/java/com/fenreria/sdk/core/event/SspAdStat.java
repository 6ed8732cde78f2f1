/*
 * Stats events in the "advert" module, with nested holders grouping ad, order and result details
 * for constructor calls. Concrete subclasses supply only the event name.
 */
package com.fenreria.sdk.core.event;

import com.fenreria.sdk.core.bean.AdvertData;

public abstract class SspAdStat extends BaseStat {
    public SspAdStat(AdAllInfo advertAllInfo) {
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public abstract String getEventName();

    public static class AdAllInfo {
        public AdAllInfo(AdInfo a, OrderInfo o, ResultInfo r) {
        }
    }

    public static class AdInfo {

        public AdInfo(String adPlan, String adTypeId, String position, String url, String description) {
        }
    }

    public static class OrderInfo {
        /**
         * Calls several getters on advertData, so a null advertData throws NullPointerException.
         */
        public OrderInfo(AdvertData advertData) {

            advertData.getImpid();
            advertData.getStyleId();
            advertData.getType();

            advertData.getOrderId();
            advertData.getCrid();

            advertData.getSid();
        }
    }

    public static class ResultInfo {

        public ResultInfo(boolean isSuccess, int error, String errorMsg, long delay) {
        }

        public ResultInfo() {
        }

        public void setSuccess(boolean success) {
        }

        public void setError(int error) {
        }

        public void setMsg(String errorMsg) {
        }

        public void setDuration(float duration) {
        }
    }
}
