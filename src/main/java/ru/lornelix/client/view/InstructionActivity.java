package ru.lornelix.client.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.lornelix.client.R;

/**
 * Short instruction for the driver; Back returns to the login screen.
 */
public class InstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
    }
}
