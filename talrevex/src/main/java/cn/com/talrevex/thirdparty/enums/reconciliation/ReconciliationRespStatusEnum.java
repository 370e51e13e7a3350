package cn.com.talrevex.thirdparty.enums.reconciliation;

/**
 * 对账记录中开发者的响应状态
 */
public enum ReconciliationRespStatusEnum {

    SUCCESS(1, "成功"),

    FAIL(2, "失败");

    private final Integer code;
    private final String desc;

    ReconciliationRespStatusEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
