/*
 * Makes the list single-choice once the host activity exists; it sets no adapter itself.
 */
package com.mc.online.sg;

import android.app.ListFragment;
import android.os.Bundle;
import android.widget.ListView;

public class SelectUserFragment extends ListFragment 
{

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
