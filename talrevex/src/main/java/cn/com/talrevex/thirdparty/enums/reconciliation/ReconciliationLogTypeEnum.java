package cn.com.talrevex.thirdparty.enums.reconciliation;

/**
 * 对账记录类型
 */
public enum ReconciliationLogTypeEnum {

    SUB_CREDITS(1, "扣积分"),

    ADD_CREDITS(2, "加积分");

    private final Integer code;
    private final String desc;

    ReconciliationLogTypeEnum(Integer code, String desc) {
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
