// Stand-in for the AppUpdater library (com.github.javiersantos.appupdater), which no registry here serves.
package com.github.javiersantos.appupdater.enums;

/**
 * Holds only DIALOG; the library also has SNACKBAR and NOTIFICATION.
 */
public enum Display { DIALOG }
