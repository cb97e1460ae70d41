/*
 * Creates fragments through their no-argument constructor; any failure becomes an
 * IllegalArgumentException naming the class. Each fragment's tag is its class name.
 */
package com.jalrodex.app.chuangkangan.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public static BaseFragment getInstance(Class fclass) {
        try {
            return (BaseFragment) fclass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(fclass.getName(), e);
        }
    }

    public String getFTag() {
        return getClass().getName();
    }
}
