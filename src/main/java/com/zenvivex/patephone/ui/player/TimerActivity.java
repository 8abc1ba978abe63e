package com.zenvivex.patephone.ui.player;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.player.PlayerService;

/**
 * Sleep timer choice. A pick sets PlayerService's timer in milliseconds (the service counts it
 * down while playing and stops playback at zero); "off" sets -1. PlayerFragment shows the
 * remaining time again when it resumes.
 */
public class TimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        String[] labels = getResources().getStringArray(R.array.timer_labels);
        // timer_minutes must line up with timer_labels, because the tapped row's position indexes
        // both.
        final int[] minutes = getResources().getIntArray(R.array.timer_minutes);

        ListView options = findViewById(R.id.timer_options);
        options.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        options.setOnItemClickListener((parent, view, position, id) -> {
            if (minutes[position] > 0) {
                // Long arithmetic: 15 minutes gives 15 * 60 * 1000 = 900000 ms. Zero or negative
                // minutes turn the timer off.
                PlayerService.setSleepTimer(minutes[position] * 60L * 1000L);
            } else {
                PlayerService.setSleepTimer(-1L);
            }
            finish();
        });
    }
}
