/*
 * Builds one settings screen from the preference XML chosen by the "settings" argument, then
 * removes, renames or disables its entries to suit this game and the stored power-save flag.
 * Clicks are routed to a card-set grid, to a reset dialog, or to backup and restore through the
 * system document picker. The background and card-back spinners start image pickers.
 * onActivityResult is the single return point for every launch, told apart by request codes 1 to
 * 6: picks from codes 1 and 2 go on to a crop activity. Edits go through the application's shared
 * editor, and onSharedPreferenceChanged passes numeric codes to
 * CardGameApplication.setModifiedState.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CardGameApplication.SolitairePreferences prefs;
    private SharedPreferences.Editor editor;
    private PreferenceGroup rootPreference;
    private Dialog progressDialog;
    /**
     * entries and values are parallel lists: index i in one belongs with index i in the other, so
     * every removal must hit both at the same index.
     */
    ArrayList<String> entries;
    ArrayList<String> values;

    /**
     * Keys are the values expected in the "settings" argument. An unknown or missing category gets
     * null from get, which onCreatePreferences reports instead of inflating anything.
     */
    private static final Map<String, Integer> xmlMap;
    static {
        Map<String, Integer> aMap = new HashMap<>(4);
        aMap.put("gameplay",    R.xml.pref_game_options);
        aMap.put("appearance",  R.xml.pref_appearance);
        aMap.put("other",       R.xml.pref_other_options);
        aMap.put("backup",      R.xml.pref_backup_restore);
        aMap.put("advanced",    R.xml.pref_advanced);
        xmlMap = Collections.unmodifiableMap(aMap);
    }

    // classes that make up a map returned by SharedPreferences.getAll()
    private static final Set<String> backupClassNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.util.LinkedHashMap",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Number")));

    /**
     * prefs, editor and rootPreference are assigned before initPrefsStates and
     * processParentPreference run, because both read them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Called first, ahead of the getAppPrefs and getAppPrefsEditor calls below.
        CardGameApplication.ensureGlobalsInitialized(getActivity().getApplicationContext());

        // A missing "settings" string gives a null key here; the HashMap behind xmlMap returns
        // null for it, so it takes the reportedNull branch like any unknown name.
        String categoryName = getArguments().getString("settings");

        Integer resourceId = xmlMap.get(categoryName);
        if(resourceId != null) {
            addPreferencesFromResource(resourceId);
        } else {
            NonFatalError.reportedNull();
        }

        // reveal home/up button if we're in subsettings
        try {
            ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Throwable tr) {}

        // Assigned after inflation so that getPreferenceScreen below returns the screen just built
        // from the XML.
        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();
        rootPreference = this.getPreferenceScreen();

        initPrefsStates();
        processParentPreference();
    }

    /**
     * Keys absent from the current screen are skipped, so one list of keys can serve every
     * category. The power-save summary is written only when disabling a power-save dependent
     * entry; enabling leaves whatever summary is already there.
     */
    private void setEnabledPreference(final String key, final boolean enabled, final boolean powerSaveDepended) {
        Preference enablingPreference = rootPreference.findPreference(key);
        if(enablingPreference != null) {
            enablingPreference.setEnabled(enabled);
            if(powerSaveDepended && !enabled) {
                enablingPreference.setSummary(R.string.pref_disabledByPowerSave);
            }
        }
    }

    /**
     * Unlike the boolean overload, this one always sets the summary and restores stringID when
     * enabled. Turning power save off at runtime therefore brings back the normal text.
     */
    private void setEnabledPreference(final String key, final boolean enabled, int stringID) {
        Preference enablingPreference = rootPreference.findPreference(key);
        if(enablingPreference != null) {
            enablingPreference.setEnabled(enabled);
            enablingPreference.setSummary(enabled ? stringID : R.string.pref_disabledByPowerSave);
        }
    }

    private void setVisibilityPreference(final String key, boolean visible) {
        Preference visiblePreference = rootPreference.findPreference(key);
        if(visiblePreference != null) {
            visiblePreference.setVisible(visible);
        }
    }

    /**
     * Runs before processParentPreference, so "_freecellsuperMoves" and "__allstatusLineColor" are
     * still found under their XML keys, before the prefix handling drops or renames them. This
     * first group is set only at creation. noDim and soundOn are also refreshed live from
     * onSharedPreferenceChanged.
     */
    private void initPrefsStates() {
        boolean powerSave = prefs.getBoolean("powSave", false);

        setEnabledPreference("backgrSet", !powerSave, true);
        setEnabledPreference("newAnimationPref", !powerSave, true);
        setEnabledPreference("_freecellsuperMoves", !powerSave, true);
        setEnabledPreference("statusLine", !powerSave, true);
        setEnabledPreference("__allstatusLineColor", !powerSave, true);

        updateOtherPowerSaveDependedPrefs(powerSave);
    }

    private void updateOtherPowerSaveDependedPrefs(boolean powerSave) {
        setEnabledPreference("noDim", !powerSave, R.string.pref_noDimSum);
        setEnabledPreference("soundOn", !powerSave, R.string.pref_SoundSum);
    }

    /**
     * The result of super is ignored. True is returned only for the four handled keys, and a
     * preference with no key gets false before the switch.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        super.onPreferenceTreeClick(preference);

        String targetKey = preference.getKey();

        if(targetKey == null) {
            return false;
        }

        switch(targetKey) {
            case "cardset" :
                AdEventReceiver.getInstance(this.getActivity()).onChangedAppearance();
                Intent intent = new Intent(CardGameApplication.getAppContext(), RecyclerCardsetGrid.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;


            case "backup" :
                // backup preferences data into a file
                proceedBackupPrefs();

                return true;

            case "restore" :
                // restore preferences data from a backup file
                proceedRestorePrefs();

                return true;

            case "defaults" :
                showResetDialog();
                return true;
        }

        return false;
    }

    private void showResetDialog() {


        // The negative button's empty listener just closes the dialog; only the positive button
        // reaches clearSettings.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_reset_to_defaults)
                .setMessage(R.string.defaults_message)
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> clearSettings())
                .setNegativeButton(R.string.no, (dialog, whichButton) -> {});

        adb.show();

    }

    /**
     * Uses commit rather than apply so the cleared values are written synchronously, before
     * restart ends the process with System.exit.
     */
    private void clearSettings() {
        editor.clear();
        editor.commit();

        CardGameApplication.getSolitaireStat().setStateNotInitialized();

        // delete data
        final File fDir = CardGameApplication.getAppContext().getFilesDir();
        // getFilesDir is where openFileOutput writes, so this also deletes the background images
        // saved by processSelectedPicture.
        Utils.deleteSilently(fDir.listFiles());

        restart();
    }

    /**
     * Starts StartupV2 as a new task and closes every activity of this affinity. System.exit then
     * ends the process, so static state in memory is rebuilt from the cleared storage.
     */
    public void restart() {
        Intent i = new Intent(getActivity(), StartupV2.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = getActivity();
        activity.startActivity(i);
        activity.finishAffinity();
        System.exit(0);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Own dialogs handled here
        DialogFragment dialogFragment = null;
        // ColorPreference gets its own dialog, built from the preference key and its default
        // colour; every other type goes to super.
        if (preference instanceof ColorPreference) {
            String key = preference.getKey();
            int defColor = ((ColorPreference)preference).getDefaultValue();
            dialogFragment = ColorPreferenceDialogFragmentCompat.newInstance(key, defColor);
        }

        if(dialogFragment != null)
        {
            // Target fragment links the dialog back to this fragment.
            dialogFragment.setTargetFragment(this, 0);

            dialogFragment.show(getFragmentManager(),
                    "android.support.v14.preference.PreferenceFragment.DIALOG");
        }
        else {
            // else use default dialogs
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Each size is looked up by its string form in values, and the same index is removed from both
     * lists. Removal runs only when checkAndReportIf(ind < 0) returns false, since remove(-1)
     * would throw.
     */
    private void removeCardSizes(int... sizesToRemove) {
        for(int size : sizesToRemove) {
            String sizeStr = Integer.toString(size);
            int ind = values.indexOf(sizeStr);
            if(!NonFatalError.checkAndReportIf(ind < 0)) {
                entries.remove(ind);
                values.remove(ind);
            }
        }
    }

    /**
     * Trims the size choices to what the device allows, then binds the spinner to a key chosen by
     * CardsParameters. Example: resolutionItem 1 with getCardsetSizes() 6 drops -2 (1 < 4) and -1
     * (1 < 2). It keeps 1, since 1 > 3 is false, and drops 2 as well on a screen that is not wide.
     */
    private void processCardsSizePreference() {
        SpinnerPreference cardsCorrectionPref = rootPreference.findPreference("cardsCorrection");
        if(cardsCorrectionPref != null) {

            final Resources resources = getResources();
            entries = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.cardSizeStrings)));
            values = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.cardSizeValues)));

            CardsParameters cp = CardsParameters.cardsParameters;
            final int resolutionItem = cp.getSizeIndexByResolution();


            // review list on very low resolutions and limitation per correction
            if(resolutionItem < 4)
                removeCardSizes(-2);

            if(resolutionItem < 2)
                removeCardSizes(-1);

            if(resolutionItem > (cp.getCardsetSizes() - 3))
                removeCardSizes(1);

            if(!cp.isWideScreen()) {
                removeCardSizes(2);
            }

            cardsCorrectionPref.setEntries(entries.toArray(new String[0]));
            cardsCorrectionPref.setEntryValues(values.toArray(new String[0]));

            // The XML key is replaced with the one from getCorrectionPrefKey, so the stored value
            // is read and written under that key.
            String key = cp.getCorrectionPrefKey();
            cardsCorrectionPref.setKey(key);

            boolean restoreDefaultValue = false;
            String defaultValue = "0";
            // With restoreDefaultValue false, the value already stored under the new key is shown,
            // or "0" if none is stored.
            cardsCorrectionPref.onSetInitialValue(restoreDefaultValue, prefs.getString(key, defaultValue));
        }

    }

    /**
     * Walks only the direct children of the screen, by hand-kept index. A key starting "__all" has
     * that part replaced by "queenie" (so "__allstatusLineColor" becomes
     * "queeniestatusLineColor"). "_queenie" loses its underscore, and any other "_" key is
     * removed. cardsBack and squeezing are removed when their BuildConfig flags are false.
     */
    private void processParentPreference() {
        final String prefix = "_";
        final String prefixVisibleAllTypes = "__all";

        int counter = rootPreference.getPreferenceCount();
        for(int i = 0; i < counter; ) {
            Preference curPreference = rootPreference.getPreference(i);
            String key = curPreference.getKey();

            // Treating a null key as "" lets startsWith and equals run; such a preference matches
            // no rule and stays.
            if (key == null) key = "";

            String visibleKey = null;
            if(key.startsWith(prefix)) {
                if (key.startsWith(prefixVisibleAllTypes)) {
                    visibleKey = key.replace(prefixVisibleAllTypes, "queenie");
                }
                else if (key.startsWith("_queenie")) {
                    visibleKey = key.replace("_queenie", "queenie");
                }
                else key = null;

            } else if (key.equals("cardsBack") && !BuildConfig.IsCardBackPresent
                    || key.equals("squeezing") && !BuildConfig.IsSqueezingPiles) {

                key = null;
            }

            // A renamed preference is taken out here and added back below under its new key. A
            // preference whose key was set to null is removed for good.
            if(key == null || visibleKey != null)
                rootPreference.removePreference(curPreference);
            if(key != null) {
                String dependKey = curPreference.getDependency();
                // A dependency on an "__all" key is renamed the same way, so it still points at
                // the renamed parent.
                if (dependKey != null && dependKey.startsWith(prefixVisibleAllTypes)) {
                    // update dependency if needed
                    curPreference.setDependency(dependKey.replace(prefixVisibleAllTypes, "queenie"));
                }
                if (visibleKey != null) {
                    // update visible option key and put back
                    curPreference.setKey(visibleKey);
                    rootPreference.addPreference(curPreference);
                }
                i++;
            } else {
                // Removing a child shifts the later ones down one index, so i stays put and only
                // the count shrinks.
                counter--;
            }
        }

        // These run after renaming, so they look up the final "queenie" keys.
        processBackgroundColorPreference();
        processCardsSizePreference();
        processCardsBackPreference();

    }


    // add listeners for spinners and color control visibility
    private void processBackgroundColorPreference() {

        SpinnerPreference backgroundPreference = rootPreference.findPreference("backgrSet");
        if(backgroundPreference == null)
            return;

        // Despite its name, this is true when backgroundOn is false; it drives both the forced
        // spinner value and whether the colour picker shows.
        boolean backgroundVisible = !prefs.getBoolean("backgroundOn", true);

        backgroundPreference.setOnItemClickListener((oldPos, newPos) -> processBackgroundSet(oldPos, newPos));

        // chose default value for spinner if needed
        if(backgroundVisible) {
            // When backgrounds are off, the spinner is set to position 2, matching the "None"
            // branch of processBackgroundSet.
            String defaultValue = Integer.toString(2); // None
            backgroundPreference.onSetInitialValue(false, defaultValue);
        }

        String colorBackGroundPreferenceKey = "queeniebackGroundColor";

        setVisibilityPreference(colorBackGroundPreferenceKey, backgroundVisible);
    }

    private void processCardsBackPreference() {

        SpinnerPreference cardsBackPreference = rootPreference.findPreference("cardsBack");
        if(cardsBackPreference == null)
            return;

        cardsBackPreference.setOnItemClickListener((oldPos, newPos) -> processCardsBackSet(oldPos, newPos));
    }

    /**
     * Builds a FileProvider content Uri for queenie.prf in the backup folder. It is passed only as
     * the picker's EXTRA_INITIAL_URI, a starting location the user may leave.
     */
    private Uri calcBackupUri() {
        File path = new File(Environment.getExternalStorageDirectory(), "/Solitaire_Backups/");
        File file = new File(path, "queenie.prf");
        return FileProvider.getUriForFile(CardGameApplication.getAppContext(),
                "com.quameto.android.solitaire.queenie.fileprovider", file);
    }

    private void proceedRestorePrefs() {
        openFile(calcBackupUri());
    }

    /**
     * Request code 6 brings the chosen document back to onActivityResult, which calls
     * saveSharedPreferencesToFile.
     */
    private void writeFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/bin");
        intent.putExtra(Intent.EXTRA_TITLE, "queenie.prf");

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 6);
    }


    /**
     * Request code 5 brings the chosen document back to onActivityResult, which calls
     * loadSharedPreferencesFromFile.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, 5);
    }

    /**
     * The unique ID is copied from its own preferences file into the main one first, so the backup
     * carries PREF_UNIQUE_ID. loadSharedPreferencesFromFile rejects any file without that key.
     */
    private void proceedBackupPrefs() {
        SharedPreferences uniqueIdPrefs = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        editor.putString("PREF_UNIQUE_ID", uniqueIdPrefs.getString("PREF_UNIQUE_ID", ""));
        editor.apply();

        writeFile(calcBackupUri());
    }

    /**
     * Writes the whole getAll map with Java serialization to the chosen document. The result is
     * true once writeObject returns; errors from flush or close are only logged and do not change
     * it.
     */
    private boolean saveSharedPreferencesToFile(Uri dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(CardGameApplication.getAppContext().getContentResolver().openOutputStream(dst));
            output.writeObject(prefs.getRawPrefs().getAll());
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * The file is accepted only if its display name starts with "queenie.prf" (so "queenie.prf
     * (1)" passes) and its map holds PREF_UNIQUE_ID. A rejected file leaves the stored preferences
     * untouched.
     */
    private boolean loadSharedPreferencesFromFile(Uri src) {
        boolean res = false;
        ObjectInputStream input = null;

        CardGameApplication.getAppPrefsEditor();

        // validate name of file
        ContentResolver cr = CardGameApplication.getAppContext().getContentResolver();
        Cursor c = cr.query(src, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
        int colIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        c.moveToFirst();

        String strPath = c.getString(colIndex);
        c.close();

        // Wrong names show a toast and return false before the stream is opened.
        if(strPath.isEmpty() || !strPath.startsWith("queenie.prf")) {
            NonFatalError.showLongUIToast(R.string.wrongFileSelected);
            return false;
        }

        try {
            // resolveClass lets only the classes in backupClassNames be deserialized. Anything
            // else raises InvalidClassException, which the IOException catch turns into a false
            // result.
            input = new ObjectInputStream(CardGameApplication.getAppContext().getContentResolver().openInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!backupClassNames.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
                    }
                    return super.resolveClass(desc);
                }
            };
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            if (entries.containsKey("PREF_UNIQUE_ID")) {
                // full data checked
                editor.clear();
                // Booleans are restored except "LCards", and Strings except keys starting
                // "GameState_". Values of other types, such as the HashSet that the class list
                // admits, fall through every branch and are not restored.
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    String key = entry.getKey();
                    Object obj = entry.getValue();
                    if ((obj instanceof Boolean) && !key.equals("LCards"))
                        editor.putBoolean(key, (Boolean) obj);
                    else if (obj instanceof Float)
                        editor.putFloat(key, (Float) obj);
                    else if (obj instanceof Integer)
                        editor.putInt(key, (Integer) obj);
                    else if (obj instanceof Long)
                        editor.putLong(key, (Long) obj);
                    else if (obj instanceof String && !key.startsWith("GameState_"))
                        editor.putString(key, ((String) obj));
                }
                editor.apply();
                res = true;
            }
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    /**
     * The listener is registered only between onResume and onPause, so onSharedPreferenceChanged
     * fires only while this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Code 64 is passed on every change, including clear; the switch then adds key-specific codes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // update only those for each key/value changed
        CardGameApplication.setModifiedState(64);
        // Editor.clear() reports a null key when targeting API 30 and up
        if (key == null) return;

        switch(key) {
            case "enlargeMenuButton" :
            case "menuCl" :
            case "menuFullScreenSlide" :
            case "forceMenuButtonL" :
                CardGameApplication.setModifiedState(1024);
                break;

            // Falls through, so a left-handed change passes 1024 and then 32.
            case "queenieleftHanded" :
                CardGameApplication.setModifiedState(1024);
                // falls through
            case "squeezing" :
                CardGameApplication.setModifiedState(32);
                break;

            // Refreshes the noDim and soundOn entries live, then falls through to pass code 1 like
            // a colour change.
            case "powSave" :
                updateOtherPowerSaveDependedPrefs(sharedPreferences.getBoolean("powSave", false));
                // falls through
            case "queeniebackGroundColor" :
                CardGameApplication.setModifiedState(1);
                break;

            // Copies the new value into the editor from AdWhirlManager.getPrefsEditor(), with true
            // when unset; a null editor skips the copy.
            case "volDown4AD": {
                // update mutual
                SharedPreferences.Editor editor = AdWhirlManager.getPrefsEditor();
                if(editor != null) {
                    editor.putBoolean("volDown4AD", prefs.getBoolean("volDown4AD", true));
                    editor.apply();
                }
                break;
            }

            case "queenieborderColor" :
                CardsParameters.cardsParameters.updateCardsDecorations();
                CardGameApplication.setModifiedState(8);
                break;

            // Metrics are recomputed before updateCurrentCardset is called.
            case "cardsCorrection" :
            case "cardsVCorrection" :
                CardGameApplication.setModifiedState(4);
                CardsParameters.cardsParameters.updateCardsMetrics();
                CardsetProvider.updateCurrentCardset(this.getActivity(), null);

                break;

            // reportUserAction is called only when getReviewRequestVisibility is false and
            // isReviewRequestAllowed is true.
            case "queeniereviewRequestEnable" :
                DrivenReviewsModel drivenReviewsModel = DrivenReviewsModel.drivenReviewsModel;
                if(!drivenReviewsModel.getReviewRequestVisibility()
                        && drivenReviewsModel.isReviewRequestAllowed()) {

                    drivenReviewsModel.reportUserAction(getActivity(), 2);
                }
                break;

            // These three changes show the cantApply toast, except under isRunningTest.
            case "queenietimedGame":
            case "queeniescoringOn":
            case "queeniemaxTime":
                if(!AdWhirlUtil.isRunningTest() )
                    NonFatalError.showLongUIToast(R.string.cantApply);
                break;

            default:
                break;
        }
    }


    /**
     * Reselecting the same position is ignored, except position 3: picking the photo again reopens
     * the gallery. Example: 0 to 0 returns at once, while 3 to 3 launches a new pick with request
     * code 1.
     */
    private void processBackgroundSet(int previousPos, int newPos) {

        if(previousPos == newPos && newPos != 3) return;

        switch(newPos) {
            case 2 : // None
                editor.putBoolean("backgroundOn", false);
                CardGameApplication.setModifiedState(1);
                break;

            case 0 : // Static
                setBackgroundFromRes(R.drawable.background);
                break;

            case 1 : // Legacy, no animation
                setBackgroundFromRes(R.drawable.backgroundleg);
                break;

            case 3 : // photo: user choice
                editor.putBoolean("backgroundOn", true);

                Intent choiceBackground = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                choiceBackground.setType("image/*");
                try {
                    // When D.GDPR_TRIAL_PERIOD is set, a toast replaces the picker; backgroundOn
                    // has already been put as true.
                    if (D.GDPR_TRIAL_PERIOD) {
                        Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.action_restricted), Toast.LENGTH_LONG).show();
                    } else
                        startActivityForResult(choiceBackground, 1);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.noApplication), Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Commits whatever the chosen branch put, then shows the colour option only when
        // backgroundOn is false.
        editor.apply();
        boolean backgroundColorEnabled = !prefs.getBoolean("backgroundOn", true);
        setVisibilityPreference("queeniebackGroundColor", backgroundColorEnabled);
    }

    /**
     * Only reselecting 1 is ignored. Reselecting 0 or 2 reopens the card-back grid or the gallery.
     */
    private void processCardsBackSet(int previousPos, int newPos) {

        if(previousPos == newPos && newPos == 1) return;

        switch(newPos) {
            case 0 : // Builtin recycler
                editor.putBoolean("rndCardBack", false);

                Intent intent = new Intent(getActivity(), RecyclerCardBacks.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                break;

            // Code 16 is passed directly here, because no picker is started that would pass it
            // from onActivityResult.
            case 1 : // Random builtin
                editor.putBoolean("rndCardBack", true);
                CardGameApplication.setModifiedState(16);
                break;


            case 2 : // user choice
                editor.putBoolean("rndCardBack", false);

                Intent choiceBackground = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                choiceBackground.setType("image/*");
                choiceBackground.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    if (D.GDPR_TRIAL_PERIOD) {
                        Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.action_restricted), Toast.LENGTH_LONG).show();
                    } else
                        startActivityForResult(choiceBackground, 2);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getString(R.string.noApplication), Toast.LENGTH_LONG).show();
                }
                break;
        }

        editor.apply();
    }

    /**
     * The dialog is shown on the calling thread before the worker starts, and the worker dismisses
     * it. backgroundOn is only put here; the apply in processBackgroundSet commits it.
     */
    private void setBackgroundFromRes(final int id) {
        showProgressDialog();

        // start work
        new Thread("Solitaire.SettingsBackgroundImage") {
            @Override
            public void run() {
                processSelectedPicture(id);
            }
        }.start();

        editor.putBoolean("backgroundOn", true);
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.procbackgr), true);
        progressDialog.setCancelable(false);
    }

    /**
     * Decodes drawable id at a reduced size, scales it to fill the screen, and saves it as a
     * private JPEG. Example: a 1080x1920 frame with a 1920x1080 stored screen is swapped to
     * 1920x1080. An 8000x4000 image has ratio 2.0 against 1.78, so bigger = 4000/1080 ≈ 3.7,
     * inSampleSize = 2 decodes 4000x2000, and prescale = 1080/2000 = 0.54.
     */
    private void processSelectedPicture(int id) {
        // Kept for the whole run: the fragment may be detached (left or rotated) before it ends.
        final Activity activity = getActivity();
        CardsParameters cp = CardsParameters.cardsParameters;
        int screenWidth = cp.getScreenWidth();
        int screenHeight = cp.getScreenHeight();
        // save orientation of frame
        boolean screenLandscape = (screenWidth > screenHeight);
        // will load image with best quality possible

        editor.putBoolean("backgroundCustom", false).apply();
        CardGameApplication.setModifiedState(1);

        try
        {
            DisplayMetrics display = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(display);
            int frameWidth = display.widthPixels;
            int frameHeight = display.heightPixels;

            boolean screenOrientationPortrait = frameWidth < frameHeight;

            // If the window is portrait but the stored screen size is landscape, the sides are
            // swapped so the image is fitted to the landscape frame.
            if(screenOrientationPortrait && screenLandscape) {
                // swap frame sides
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
                screenOrientationPortrait = false;
            }

            BitmapFactory.Options background_bmpFactoryOptions = new BitmapFactory.Options();
            background_bmpFactoryOptions.inJustDecodeBounds = true;
            // 1. get image size
            BitmapFactory.decodeResource(this.getResources(), id, background_bmpFactoryOptions);
            int imageWidth = background_bmpFactoryOptions.outWidth;
            int imageHeight = background_bmpFactoryOptions.outHeight;

            // 2. Calculate inSampleSize
            float frameRatio = (float)frameWidth / (float)frameHeight;
            float imageRatio = (float)imageWidth / (float)imageHeight;
            background_bmpFactoryOptions.inJustDecodeBounds = false;
            float bigger = 1;

            // A wider image is fitted by height and a narrower one by width, so the scaled image
            // covers the frame on both sides.
            if(frameRatio < imageRatio) {
                bigger = (float)imageHeight / frameHeight;
            }
            else {
                bigger = (float)imageWidth / frameWidth;
            }

            background_bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            int inSampleSizeTmp = 1;
            // Picks the largest of 8, 4, 2 or 1 that does not exceed bigger. The decoded side used
            // for fitting therefore stays at least as large as the frame.
            if(bigger >= 8) {
                inSampleSizeTmp = 8;
            }
            else if(bigger >= 4) {
                inSampleSizeTmp = 4;
            }
            else if(bigger >= 2) {
                inSampleSizeTmp = 2;
            }
            background_bmpFactoryOptions.inSampleSize = inSampleSizeTmp;


            // 3. Decode bitmap with inSampleSize set
            Bitmap b = MyBitmap.decodeResource(getResources(), id, background_bmpFactoryOptions);
            // A null decode shows the no-memory alert and dismisses the dialog on the UI thread
            // before returning.
            if (b == null) {
                MyBitmap.showNoMemoryAlert(activity, true);
                activity.runOnUiThread(progressDialog::dismiss);
                return;
            }

            float prescale;
            if(frameRatio < imageRatio) {
                prescale = (float)frameHeight / b.getHeight();
            }
            else {
                prescale = (float)frameWidth / b.getWidth();
            }


            b = MyBitmap.resizeBitmap(b, frameHeight, frameWidth, prescale);

            try {
                // The "V" prefix marks a portrait save. Both flags are set only after the file is
                // written; a failure is logged and leaves backgroundCustom false.
                try (FileOutputStream out = activity.openFileOutput((screenOrientationPortrait? "V" : "") + "customBackground.jpg", Context.MODE_PRIVATE)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                }

                editor.putBoolean("backgroundCustom", true);
                editor.putBoolean("backgroundOn", true);
                editor.apply();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            b.recycle();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Dismissal is posted to the UI thread and guarded by isShowing and a catch, because the
        // dialog's window may be gone by then.
        activity.runOnUiThread(() -> {

            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Any result other than RESULT_OK is dropped for every request code. Codes 1 and 2 set up a
     * crop, and codes 3 to 6 finish their work inside the switch and return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;

        String fileName;
        int newRequestCode;
        int cropOutputX;
        int cropOutputY;
        int quality;

        switch (requestCode) {
            case 1: // background chosen
                newRequestCode = 3;
                CardsParameters cp = CardsParameters.cardsParameters;
                cropOutputX = cp.getScreenWidth();
                cropOutputY = cp.getScreenHeight();
                fileName = cp.getCustomBackgroundFileName();
                quality = 85;
                break;

            case 2: // card back chosen
                newRequestCode = 4;
                Point size = new Point();
                cp = CardsParameters.cardsParameters;
                cp.getMaxCardDimensionForDevice(size);
                cropOutputY = size.y;
                cropOutputX = size.x;
                fileName = cp.customCardsBackFileName;
                quality = 100;
                break;

            case 3: // background cropped
                CardGameApplication.setModifiedState(1);
                return;
            case 4: // card back cropped
                CardGameApplication.setModifiedState(16);
                return;
            // A successful load shows a toast and copies PREF_UNIQUE_ID back into its own
            // preferences file. A failed load shows the error toast.
            case 5: // restore preferences
                if (loadSharedPreferencesFromFile(data.getData())) {
                    Toast.makeText(this.getActivity(), R.string.RestoredOK, Toast.LENGTH_LONG).show();
                    if (!prefs.contains("PREF_UNIQUE_ID")) {
                        return;
                    }
                    // update uniqueID
                    SharedPreferences uid = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                    uid.edit().putString("PREF_UNIQUE_ID", prefs.getString("PREF_UNIQUE_ID", "")).apply();
                } else
                    Toast.makeText(CardGameApplication.getAppContext(), R.string.RestoreError, Toast.LENGTH_LONG).show();

                // Reached after both a successful and a failed load; a success without
                // PREF_UNIQUE_ID in prefs returns before these lines.
                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                CardGameApplication.setModifiedState(449);
                return;

            case 6: // backup preferences
                if(saveSharedPreferencesToFile(data.getData()))
                {
                    Toast.makeText(this.getActivity(), R.string.BackedUpOK, Toast.LENGTH_LONG).show();
                    // Enabled once a backup has succeeded.
                    Preference restore = findPreference("restore");
                    if (restore != null) {
                        restore.setEnabled(true);
                    }
                } else {
                    Toast.makeText(this.getActivity(), R.string.BackUpError, Toast.LENGTH_LONG).show();
                }
                return;

            default: // ignore unknown
                return;
        }

        // general solution
        Uri fileUri = (data != null ? data.getData(): null);
        if (fileUri == null) {
            NonFatalError.showLongUIToast(R.string.externalIntentError);
            return;
        }
        // start crop
        Intent intent = new Intent(this.getActivity(), CropImage.class);
        intent.putExtra("imageUri", fileUri);
        intent.putExtra("outputX", cropOutputX);
        // Aspect values equal the output size, so the crop box keeps the target's proportions. The
        // result is written to fileName and comes back as code 3 or 4.
        intent.putExtra("aspectX", cropOutputX);
        intent.putExtra("outputY", cropOutputY);
        intent.putExtra("aspectY", cropOutputY);
        intent.putExtra("quality", quality);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", fileName);

        startActivityForResult(intent, newRequestCode);
    }

}
