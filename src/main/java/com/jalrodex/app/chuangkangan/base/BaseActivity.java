/*
 * Base activity that, on creation, injects views with xUtils, registers itself with AppContext,
 * runs three overridable hooks and then requests a fixed permission list under request code 100.
 * It also switches fragments inside one container: each fragment class is added once under its
 * tag, and later requests show that instance again while hiding the one shown before.
 */
package com.jalrodex.app.chuangkangan.base;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Maps a fragment class's full name to the tag it was added under; entries are never removed.
     */
    private Map<String, String> fragmentMap = new HashMap<>();
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    private BaseFragment showFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        AppContext.getInstance().addActivity(this);
        // Hooks run after injection, so subclasses can use injected views; order is init(),
        // init(Bundle), loadDatas().
        init();
        init(savedInstanceState);
        loadDatas();
        //申请权限
        final String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS};
        ActivityCompat.requestPermissions(this, mPermissionList, 100);
    }

    public void init() {

    }

    public void init(Bundle savedInstanceState) {

    }

    public void loadDatas() {

    }

    public BaseFragment getShowFragment(Class fclass) {
        // Returns null for a class never passed to replaceFragment, which is also what sets
        // fragmentManager.
        return fragmentMap.containsKey(fclass.getName()) ? (BaseFragment) fragmentManager.findFragmentByTag(fragmentMap.get(fclass.getName())) : null;
    }

    public void replaceFragment(int resID, Class clss) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        transaction = fragmentManager.beginTransaction();
        if (fragmentMap.containsKey(clss.getName())) {
            BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(fragmentMap.get(clss.getName()));
            // Hides only when classes differ, so re-selecting the current fragment leaves it
            // visible.
            if (showFragment != null && fragment.getClass() != showFragment.getClass())
                transaction.hide(showFragment);
            transaction.show(fragment);
            showFragment = fragment;
        } else {
            // First request for a class creates and adds it, which also makes it visible.
            BaseFragment fragment = BaseFragment.getInstance(clss);
            transaction.add(resID, fragment, fragment.getFTag());
            fragmentMap.put(clss.getName(), fragment.getFTag());
            if (showFragment != null && fragment.getClass() != showFragment.getClass())
                transaction.hide(showFragment);
            showFragment = fragment;
        }
        transaction.commit();
    }

}
