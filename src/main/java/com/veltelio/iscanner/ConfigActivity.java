/*
 * Edits the domain setting that the app keeps in config.properties under the application's files
 * directory, using the string resource domain as the property key. On creation it wires a change
 * listener and a key listener that enable the save button only while the trimmed domain is
 * non-empty, then loads any stored value into the field. saveData writes the trimmed field back to
 * the file and reports the result in a toast. The options menu navigates to the other screens.
 */
package com.veltelio.iscanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigActivity extends AppCompatActivity implements View.OnKeyListener {
    private EditText txtDomain;
    private Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        this.txtDomain = (EditText) findViewById(R.id.txtDomain);
        this.txtDomain.setOnKeyListener(this);
        // Rechecks the save button after every text change, including changes made by setText in
        // loadConfig.
        this.txtDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ConfigActivity.this.checkValue(ConfigActivity.this.txtDomain);
            }
        });
        // The button must be found before loadConfig, because setting the loaded text fires the
        // watcher, which uses buttonSave.
        this.buttonSave = (Button) findViewById(R.id.buttonSave);
        loadConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.association_1_button:
                startActivity(new Intent(this, AssociationSimple.class));
                return true;
            case R.id.association_2_button:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.config_button:
                // This item is the current screen, so it is consumed without navigation.
                return true;
            case R.id.dissociation_button:
                startActivity(new Intent(this, DissociationActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: "   " trims to empty and disables the button; " api.example " trims to a non-empty
     * value and enables it.
     */
    private void checkValue(EditText txt) {
        if (!txt.getText().toString().trim().isEmpty()) {
            this.buttonSave.setEnabled(true);
        } else {
            this.buttonSave.setEnabled(false);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        checkValue(this.txtDomain);
        return false;
    }

    /**
     * A missing file leaves the field empty; any read error is logged and reported in a toast.
     */
    private void loadConfig() {
        try {
            File configFile = new File(getApplicationContext().getFilesDir(), "config.properties");
            if (configFile.exists()) {
                FileInputStream in = new FileInputStream(configFile);
                Properties properties = new Properties();
                properties.load(in);
                in.close();
                // setText fires the TextWatcher, so a loaded non-empty domain also enables the
                // save button.
                this.txtDomain.setText(properties.getProperty(getString(R.string.domain)));
                if (!this.txtDomain.getText().toString().isEmpty()) {
                    // A stored domain also gives the button the primary colour.
                    this.buttonSave.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Erreur lors du chargement de la configuration!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a View argument it does not use. Writes a fresh Properties holding only the domain,
     * and the output stream replaces the file's contents, so any other key stored there is
     * dropped.
     */
    public void saveData(View view) {
        try {
            File configFile = new File(getApplicationContext().getFilesDir(), "config.properties");
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            Properties properties = new Properties();
            properties.setProperty(getString(R.string.domain), this.txtDomain.getText().toString().trim());
            FileOutputStream out = new FileOutputStream(configFile);
            properties.store(out, null);
            out.close();
            Toast.makeText(getApplicationContext(), getString(R.string.save_config), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Erreur lors de l'enregistrement de la configuration!", Toast.LENGTH_LONG).show();
        }
    }
}
