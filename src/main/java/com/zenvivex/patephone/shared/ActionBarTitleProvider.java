package com.zenvivex.patephone.shared;

/**
 * A screen that gives MainActivity's toolbar its title.
 */
public interface ActionBarTitleProvider {
    CharSequence getTitle();
}
