/*
 * Backs a tabbed pager for a patient record. The pager asks getCount for the number of tabs,
 * getItem for each tab's fragment and getPageTitle for its label, and all three use the same
 * zero-based position.
 */
package com.solreren.medical;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Seven tabs of a patient record. getItem, getCount and getPageTitle share positions 0 to 6 and must change together.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    Context context;
    /**
     * The context is kept only to look up tab titles in string resources.
     */
    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context=context;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call returns a new fragment. FragmentPagerAdapter calls getItem only when the
        // FragmentManager does not already hold a fragment for that position. A position outside 0
        // to 6 yields null.
        Fragment fragment = null;
        switch(position) {
            case 0:
                fragment = new PatientGeneralFragment();
                break;
            case 1:
                fragment = new MedicalAnamnesisFragment();
                break;
            case 2:
                fragment = new DrugsFragment();
                break;
            case 3:
                fragment = new PrescriptionsFragment();
                break;
            case 4:
                fragment = new PhotosFragment();
                break;
            case 5:
                fragment = new ProgressPaymentsFragment();
                break;
            case 6:
                fragment = new RecallFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem and getPageTitle.
        return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 6 yields an empty title.
        String title="";
        switch(position) {
            case 0:
                title=context.getString(R.string.general_tab);
                break;
            case 1:
                title=context.getString(R.string.medical_tab);
                break;
            case 2:
                // The drugs label has every colon removed before it is used as the tab title.
                title=context.getString(R.string.medical_drugs).replace(":","");
                break;
            case 3:
                title=context.getString(R.string.diagnosis_and_prescriptions);
                break;
            case 4:
                title=context.getString(R.string.photos_tab);
                break;
            case 5:
                title=context.getString(R.string.plan_tab);
                break;
            case 6:
                title=context.getString(R.string.recall_tab);
                break;
        }

        return title;
    }
}
