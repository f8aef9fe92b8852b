package com.pribevex.tuktuk;

import androidx.appcompat.app.AppCompatActivity;

public class AccountActivity extends AppCompatActivity {
}
