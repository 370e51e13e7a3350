package cn.com.talrevex.thirdparty.enums;

/**
 * 积分详单变动类型
 */
public enum CreditsLogChangeTypeEnum {

    ADD("加积分");

    private final String desc;

    CreditsLogChangeTypeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
