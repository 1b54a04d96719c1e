/*
 * Builds a settings screen whose controls are filled from LegacyPrefs in onCreate and then write
 * each user change straight back to those prefs. Some changes have side effects: rescheduling
 * polling, refreshing or redrawing the home-screen widget, or restarting the activity in a new
 * language. Network calls for categories, config, data export and account deletion each run on a
 * new background Thread and post their results back through the shared handler, so view and field
 * updates from them happen on the main thread. The suppressWidgetListeners and
 * codeSelectedWidgetCategory fields let code set spinner selections without those selections being
 * saved as user choices. The exporting and deleting flags ignore repeat taps while the matching
 * request runs.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyAppInfo;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.notify.ActivityPollScheduler;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.LegalLinks;
import de.quatanor.funnyjokes.legacy.util.ShareHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;
import de.quatanor.funnyjokes.legacy.util.UpdateHelper;
import de.quatanor.funnyjokes.legacy.widget.JokeWidgetHelper;

import java.util.ArrayList;

/** Settings: language, full joke text, notifications, widget config, share texts, legal links, data export and account deletion. */
public class SettingsActivity extends LegacyBaseActivity {

    /**
     * Created during activity construction on the main thread, so it posts to that thread's
     * looper; every background Thread below hands its result back through it.
     */
    private final Handler handler = new Handler();
    private LegacyApiClient apiClient;
    private TextView versionText;
    private CheckBox fullTextCheckbox;
    private CheckBox notificationsCheckbox;
    private CheckBox widgetCheckbox;
    private Spinner widgetCategorySpinner;
    private Spinner widgetThemeSpinner;
    private EditText shareSubjectInput;
    private EditText shareFooterInput;
    private LinearLayout accountSection;
    private RadioGroup languageGroup;
    /**
     * Set before a background request starts and cleared in both its success and failure
     * callbacks, so a second tap during the request returns early.
     */
    private boolean exporting;
    private boolean deleting;
    /**
     * True only for the duration of a code-driven setSelection call, so a listener that fires
     * synchronously during that call ignores it.
     */
    private boolean suppressWidgetListeners;
    /**
     * The category position code selected last. The spinner reports it later, at layout, after
     * suppressWidgetListeners is reset, so that one report is skipped by its position.
     */
    private int codeSelectedWidgetCategory = -1;
    /**
     * Its order is the category spinner's order, so spinner position i maps to
     * widgetCategories.get(i).slug; it is only modified on the main thread.
     */
    private final ArrayList<ProtoMessages.CategoryProtoMsg> widgetCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiHelper.applyModernWindowBackground(this);

        apiClient = LegacySession.client(this);
        versionText = (TextView) findViewById(R.id.version_text);
        fullTextCheckbox = (CheckBox) findViewById(R.id.full_text_checkbox);
        notificationsCheckbox = (CheckBox) findViewById(R.id.notifications_checkbox);
        widgetCheckbox = (CheckBox) findViewById(R.id.widget_checkbox);
        widgetCategorySpinner = (Spinner) findViewById(R.id.widget_category_spinner);
        widgetThemeSpinner = (Spinner) findViewById(R.id.widget_theme_spinner);
        shareSubjectInput = (EditText) findViewById(R.id.share_subject_input);
        shareFooterInput = (EditText) findViewById(R.id.share_footer_input);
        languageGroup = (RadioGroup) findViewById(R.id.language_group);
        accountSection = (LinearLayout) findViewById(R.id.account_section);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any stored language other than "en", including null, checks German; this runs before the
        // group's listener is attached at the next block, so it cannot trigger a restart.
        if ("en".equals(LegacyPrefs.getLanguage(this))) {
            ((RadioButton) findViewById(R.id.lang_en)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.lang_de)).setChecked(true);
        }
        // These checkboxes are set before their listeners are attached, so loading the stored
        // state writes nothing back and triggers no scheduler sync or widget refresh.
        fullTextCheckbox.setChecked(LegacyPrefs.getShowFullJokeText(this));
        notificationsCheckbox.setChecked(LegacyPrefs.getNotificationsEnabled(this));
        widgetCheckbox.setChecked(LegacyPrefs.getWidgetEnabled(this));
        shareSubjectInput.setText(LegacyPrefs.getShareSubject(this));
        shareFooterInput.setText(LegacyPrefs.getShareFooter(this));
        preventInitialKeyboardFocus();

        // Export and deletion controls are shown only with a logged-in client; the export and
        // delete methods check this again before doing anything.
        accountSection.setVisibility(apiClient.isLoggedIn() ? View.VISIBLE : View.GONE);

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than lang_en maps to "de".
                String language = checkedId == R.id.lang_en ? "en" : "de";
                // Reselecting the stored language does nothing, so the activity restarts only on a
                // real change.
                if (!language.equals(LegacyPrefs.getLanguage(SettingsActivity.this))) {
                    LegacyPrefs.setLanguage(SettingsActivity.this, language);
                    restartForLocaleChange();
                }
            }
        });

        fullTextCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LegacyPrefs.setShowFullJokeText(SettingsActivity.this, isChecked);
            }
        });

        notificationsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LegacyPrefs.setNotificationsEnabled(SettingsActivity.this, isChecked);
                // The preference is stored first, then the poll scheduler is synced.
                ActivityPollScheduler.sync(SettingsActivity.this);
            }
        });

        widgetCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LegacyPrefs.setWidgetEnabled(SettingsActivity.this, isChecked);
                // Enabling shows the spinners and starts an async widget refresh; disabling only
                // saves the flag and hides them.
                updateWidgetSectionVisibility();
                if (isChecked) {
                    JokeWidgetHelper.refreshAsync(SettingsActivity.this, false, true);
                }
            }
        });

        // Built and given its saved selection before its listener is attached below, so the
        // initial selection is not written back.
        setupWidgetThemeSpinner();

        widgetCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: binding selects saved position 2 and stores 2 here; the spinner's later
                // report of position 2 matches and is skipped. The field is reset to -1 on every
                // report, so a later user pick of position 2 is saved normally.
                boolean selectedByCode = position == codeSelectedWidgetCategory;
                codeSelectedWidgetCategory = -1;
                // The empty check also guards the get below when no categories have loaded.
                if (suppressWidgetListeners || widgetCategories.isEmpty() || selectedByCode) {
                    return;
                }
                String slug = widgetCategories.get(position).slug;
                // Writes and refreshes only when the slug differs from the stored one, and
                // refreshes the widget only if it is enabled.
                if (!slug.equals(LegacyPrefs.getWidgetCategorySlug(SettingsActivity.this))) {
                    LegacyPrefs.setWidgetCategorySlug(SettingsActivity.this, slug);
                    if (LegacyPrefs.getWidgetEnabled(SettingsActivity.this)) {
                        JokeWidgetHelper.refreshAsync(SettingsActivity.this, false, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        widgetThemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressWidgetListeners) {
                    return;
                }
                // Position is mapped through themeValueForPosition, which must stay in the same
                // order as the labels in setupWidgetThemeSpinner.
                String theme = themeValueForPosition(position);
                if (!theme.equals(LegacyPrefs.getWidgetTheme(SettingsActivity.this))) {
                    LegacyPrefs.setWidgetTheme(SettingsActivity.this, theme);
                    if (LegacyPrefs.getWidgetEnabled(SettingsActivity.this)) {
                        JokeWidgetHelper.updateAllWidgets(SettingsActivity.this);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Applied once here because setChecked above ran before the checkbox listener existed, so
        // that listener never set the initial visibility.
        updateWidgetSectionVisibility();
        // The category spinner has no adapter until this background load returns; if the load
        // fails it stays that way.
        loadWidgetCategories();

        // Each edit stores the whole current text, so the pref always holds the latest field
        // content.
        shareSubjectInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                LegacyPrefs.setShareSubject(SettingsActivity.this, s.toString());
            }
        });
        shareFooterInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                LegacyPrefs.setShareFooter(SettingsActivity.this, s.toString());
            }
        });

        findViewById(R.id.privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalLinks.openUrl(SettingsActivity.this, LegalLinks.PRIVACY_POLICY_URL);
            }
        });

        findViewById(R.id.terms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalLinks.openUrl(SettingsActivity.this, "https://app.example/terms.html");
            }
        });

        findViewById(R.id.account_deletion_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalLinks.openUrl(SettingsActivity.this, "https://app.example/account-deletion.html");
            }
        });

        findViewById(R.id.impressum_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalLinks.openImpressum(SettingsActivity.this);
            }
        });

        findViewById(R.id.export_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportData();
            }
        });

        findViewById(R.id.delete_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteAccount();
            }
        });

        // Runs after all listeners are set; versionText shows a loading text until the config
        // request finishes.
        loadConfig();
    }

    /**
     * Label order fixes the positions used by both mapping methods: 0 gradient, 1 dark, 2 light, 3
     * sunset.
     */
    private void setupWidgetThemeSpinner() {
        String[] labels = new String[] {
            getString(R.string.widget_theme_gradient),
            getString(R.string.widget_theme_dark),
            getString(R.string.widget_theme_light),
            getString(R.string.widget_theme_sunset)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetThemeSpinner.setAdapter(adapter);
        selectWidgetTheme(LegacyPrefs.getWidgetTheme(this));
    }

    private void selectWidgetTheme(String theme) {
        suppressWidgetListeners = true;
        widgetThemeSpinner.setSelection(themePositionForValue(theme));
        suppressWidgetListeners = false;
    }

    /**
     * Any unknown or null theme falls back to position 0; for example "sunset" gives 3 and "blue"
     * gives 0.
     */
    private int themePositionForValue(String theme) {
        if ("dark".equals(theme)) {
            return 1;
        }
        if ("light".equals(theme)) {
            return 2;
        }
        if ("sunset".equals(theme)) {
            return 3;
        }
        return 0;
    }

    /**
     * Any position other than 1 to 3 returns "gradient", so position 0 and an out-of-range value
     * give the same result.
     */
    private String themeValueForPosition(int position) {
        if (position == 1) {
            return "dark";
        }
        if (position == 2) {
            return "light";
        }
        if (position == 3) {
            return "sunset";
        }
        return "gradient";
    }

    /**
     * Follows the checkbox state, not the stored preference.
     */
    private void updateWidgetSectionVisibility() {
        int visibility = widgetCheckbox.isChecked() ? View.VISIBLE : View.GONE;
        widgetCategorySpinner.setVisibility(visibility);
        widgetThemeSpinner.setVisibility(visibility);
    }

    /**
     * Categories are requested in the stored language; any exception is swallowed, leaving the
     * list empty and the spinner unbound.
     */
    private void loadWidgetCategories() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.CategoryListProtoMsg list = apiClient.getCategories(
                        LegacyPrefs.getLanguage(SettingsActivity.this));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before addAll so a repeated load replaces the list instead
                            // of appending to it.
                            widgetCategories.clear();
                            widgetCategories.addAll(list.categories);
                            bindWidgetCategorySpinner();
                        }
                    });
                } catch (Exception ignore) {
                    // keep settings usable without categories
                }
            }
        }).start();
    }

    /**
     * Rebuilds the adapter from the current list; the stored slug picks the initial position, and
     * a null or unmatched slug falls back to position 0.
     */
    private void bindWidgetCategorySpinner() {
        if (widgetCategories.isEmpty()) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < widgetCategories.size(); i++) {
            names.add(widgetCategories.get(i).name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetCategorySpinner.setAdapter(adapter);

        int selected = 0;
        String savedSlug = LegacyPrefs.getWidgetCategorySlug(this);
        if (savedSlug != null) {
            for (int i = 0; i < widgetCategories.size(); i++) {
                if (savedSlug.equals(widgetCategories.get(i).slug)) {
                    selected = i;
                    break;
                }
            }
        }
        // codeSelectedWidgetCategory is set before setSelection so the spinner's deferred report
        // of this position is recognized and skipped.
        suppressWidgetListeners = true;
        codeSelectedWidgetCategory = selected;
        widgetCategorySpinner.setSelection(selected);
        suppressWidgetListeners = false;
        // Reapplied because the spinner has just been given a fresh adapter and selection.
        updateWidgetSectionVisibility();
    }

    /**
     * Does nothing when logged out or while an export is already running.
     */
    private void exportData() {
        if (exporting || !apiClient.isLoggedIn()) {
            return;
        }
        exporting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the returned JSON string is shared as plain text under the export
                    // subject; any exception shows a failure toast instead.
                    final String json = apiClient.exportMyData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exporting = false;
                            ShareHelper.shareText(SettingsActivity.this,
                                getString(R.string.export_my_data_subject), json);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exporting = false;
                            UiHelper.toast(SettingsActivity.this, getString(R.string.export_my_data_failed));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only the positive button calls deleteAccount; the negative button has no listener and just
     * closes the dialog.
     */
    private void confirmDeleteAccount() {
        UiHelper.alertDialogBuilder(this)
            .setTitle(R.string.delete_account_confirm_title)
            .setMessage(R.string.delete_account_confirm_message)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteAccount();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void deleteAccount() {
        if (deleting || !apiClient.isLoggedIn()) {
            return;
        }
        deleting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The session token is cleared only after the server call returns; if
                    // deleteAccount throws, the token is kept and a failure toast is shown.
                    apiClient.deleteAccount();
                    LegacySession.clearToken(SettingsActivity.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleting = false;
                            UiHelper.toast(SettingsActivity.this, getString(R.string.account_deleted));
                            // Return to the home screen, clearing activities above it.
                            Intent home = new Intent(SettingsActivity.this, HomeActivity.class);
                            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(home);
                            // Finishing this screen as well keeps it off the back stack after the
                            // account is gone.
                            finish();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleting = false;
                            UiHelper.toast(SettingsActivity.this, getString(R.string.delete_account_failed));
                        }
                    });
                }
            }
        }).start();
    }

    private void loadConfig() {
        versionText.setText(getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.ConfigProtoMsg config = apiClient.getConfig();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: installed build 40 and latest 42 shows the version line
                            // plus the update-available text with 42; a latest of 40 or lower
                            // shows the no-update text.
                            int installed = LegacyAppInfo.getBuildNumber(SettingsActivity.this);
                            int latest = UpdateHelper.latestServerBuild(config);
                            StringBuilder text = new StringBuilder();
                            text.append(getString(R.string.settings_version_format,
                                LegacyAppInfo.getVersionName(SettingsActivity.this), installed));
                            text.append('\n');
                            if (latest > installed) {
                                text.append(getString(R.string.update_available_format, latest));
                            } else {
                                text.append(getString(R.string.update_none));
                            }
                            versionText.setText(text.toString());
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure of the config request, including in UpdateHelper on the
                            // background side, shows the unknown-version text instead of the
                            // loading text.
                            versionText.setText(getString(R.string.settings_version_unknown));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Clears focus from both text inputs and hands it to the scroll view instead; the request is
     * posted so it runs on a later pass of the main thread, after onCreate has returned.
     */
    private void preventInitialKeyboardFocus() {
        shareSubjectInput.clearFocus();
        shareFooterInput.clearFocus();
        final View scrollView = findViewById(R.id.settings_scroll);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.requestFocus();
            }
        });
    }

    /**
     * recreate exists from API 11 (Honeycomb); older versions finish and restart with the same
     * intent to reload resources in the new locale.
     */
    private void restartForLocaleChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Supplies empty before and on-change methods so each watcher above only overrides
     * afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
