/*
 * Edits one map mark, chosen by the editMarkId extra, and hands the outcome back as an activity
 * result. A found mark pre-fills the form: a permanent mark shows its name and colour, and a
 * temporary mark hides both fields. Going back, whether by hardware back or action bar home,
 * validates the form and returns RESULT_OK with the id, name, permanence and colour. The delete
 * button returns result code -2 with only the id.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.models.Mark;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mark)
public class MarkActivity extends SherlockActivity {

    @ViewById Button btnDelete;
    @ViewById EditText editMarkName;
    @ViewById RadioButton radioBtnPermanent;
    @ViewById RadioButton radioBtnTemporary;
    @ViewById RadioButton radioBtnColorRed;
    @ViewById RadioButton radioBtnColorGreen;
    @ViewById RadioButton radioBtnColorYellow;
    @ViewById RadioGroup colorGroup;

    /**
     * Read from the "editMarkId" extra, 0 when absent. It is echoed back in both the save and the
     * delete results.
     */
    int editMarkId;

    @Override
    protected void onResume () {
        super.onResume ();
        Ga.screen ( "Mark" );
    }

    @AfterViews
    void initializeUI () {
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
        MyFont.get ( this, "fonts/oswald_light.otf" );

        editMarkId = getIntent ().getIntExtra ( "editMarkId", 0 );

        // If no mark has this id, the form keeps the layout's initial state.
        Mark m = Mark.getById ( editMarkId );
        if ( m != null ) {
            if ( m.permanent ) {
                radioBtnPermanent.setChecked ( true );
                if ( m.name != null ) {
                    editMarkName.setText ( m.name );
                }
                // Compared ignoring case. A colour other than red, green or yellow leaves no
                // colour button checked.
                if ( m.color.equalsIgnoreCase ( "red" ) ) {
                    radioBtnColorRed.setChecked ( true );
                } else if ( m.color.equalsIgnoreCase ( "green" ) ) {
                    radioBtnColorGreen.setChecked ( true );
                } else if ( m.color.equalsIgnoreCase ( "yellow" ) ) {
                    radioBtnColorYellow.setChecked ( true );
                }

                colorGroup.setVisibility ( View.VISIBLE );
                editMarkName.setVisibility ( View.VISIBLE );
            } else {
                radioBtnTemporary.setChecked ( true );
                colorGroup.setVisibility ( View.GONE );
                editMarkName.setVisibility ( View.GONE );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId () ) {
            case android.R.id.home:
                // Routed through onBackPressed so that home also validates and saves.
                onBackPressed ();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected ( item );
    }

    /**
     * Back always means save. A failed check shows a toast and returns without finishing, so the
     * user stays on the screen. super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed () {
        Ga.event ( "Mark", "Tap", "Save", null );

        // Stays empty for temporary marks, which need neither a name nor a colour.
        String markName = "";
        if ( radioBtnPermanent.isChecked () ) {
            markName = editMarkName.getText ().toString ().trim ();
            if ( markName.length () == 0 ) {
                Toast.makeText ( this, R.string.mark_empty_mark_name, Toast.LENGTH_LONG ).show ();
                return;
            } else if ( !radioBtnColorRed.isChecked () && !radioBtnColorGreen.isChecked () && !radioBtnColorYellow.isChecked () ) {
                Toast.makeText ( this, R.string.mark_empty_color, Toast.LENGTH_LONG ).show ();
                return;
            }
        }

        Intent intent = new Intent ();
        intent.putExtra ( "editMarkId", editMarkId );
        intent.putExtra ( "markName", markName );
        intent.putExtra ( "markPermanent", radioBtnPermanent.isChecked () );
        // Falls back to "yellow" when neither red nor green is checked. A temporary mark with no
        // colour chosen therefore returns "yellow".
        intent.putExtra ( "markColor", radioBtnColorRed.isChecked () ? "red" : (
            radioBtnColorGreen.isChecked () ? "green" : "yellow"
        ) );
        setResult ( RESULT_OK, intent );
        finish ();
    }

    @Click
    void btnDeleteClicked () {
        Ga.event ( "Mark", "Tap", "Delete", null );

        // Only the id is returned. The caller must tell deletion from saving by the result code.
        Intent intent = new Intent ();
        intent.putExtra ( "editMarkId", editMarkId );
        // result code signalling deletion
        setResult ( -2, intent );
        finish ();
    }

    /**
     * Acts only on the button that became checked. Temporary hides the colour group and name
     * field, and permanent shows them, matching what initializeUI sets for an existing mark.
     */
    public void onRadioButtonClicked ( View view ) {
        boolean checked = ( ( RadioButton ) view ).isChecked ();

        if ( checked )
            switch ( view.getId () ) {
                case R.id.radioBtnTemporary:
                    if (checked) {
                        colorGroup.setVisibility ( View.GONE );
                        editMarkName.setVisibility ( View.GONE );
                    }
                    break;

                case R.id.radioBtnPermanent:
                    if ( checked ) {
                        colorGroup.setVisibility ( View.VISIBLE );
                        editMarkName.setVisibility ( View.VISIBLE );
                    }
                    break;
            }
    }
}
