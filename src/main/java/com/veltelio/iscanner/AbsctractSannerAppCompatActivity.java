/*
 * Declares the contract shared by the scanner screens: clear their fields, and send data with or
 * without a scanned string.
 */
package com.veltelio.iscanner;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbsctractSannerAppCompatActivity extends AppCompatActivity {
    public abstract void clearFields();

    public abstract void sendData();

    public abstract void sendData(String data);
}
