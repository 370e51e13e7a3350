/*
 * Serializable holder of one application's id, which stays null until set.
 */
package cn.com.talrevex.domain;

import java.io.Serializable;

/**
 * 应用
 */
public class AppDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
