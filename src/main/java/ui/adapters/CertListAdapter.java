/*
 * Array adapter that shows each certificate's issued-to and issued-by names beside a radio button
 * and keeps a single selection. Taps on the row, on either label or on the radio button all reach
 * selectRow. selectRow unchecks the previous button, forwards the tap to the list's item click
 * listener, then checks the new button and records its position. getView re-derives each row's
 * checked state from that position, so the selection survives view recycling.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.smartcard.CertificateDetails;

public class CertListAdapter extends ArrayAdapter<CertificateDetails> {

    private final Context context;
    private final CertificateDetails[] certificates;
    /**
     * Button of the currently checked row. getView refreshes it whenever the selected position is
     * rebound, because recycling can move that row into a different view.
     */
    private RadioButton selectedButton = null;
    /**
     * -1 means nothing is selected, since no row position equals it.
     */
    private int selectedPosition = -1;

    public CertListAdapter(Context context, CertificateDetails[] certificates) {
        super(context, R.layout.certlistrow, certificates);
        this.context = context;
        this.certificates = certificates;
    }

    /**
     * The parent ListView must have an OnItemClickListener set. That listener runs before the new
     * button is checked and receives the view's id as the item id.
     */
    private void selectRow(ListView parent, View view, RadioButton sel, int pos) {
        // Uncheck the previously selected row
        if (selectedButton != null) {
            selectedButton.setChecked(false);
        }
        AdapterView.OnItemClickListener onItemClick = parent.getOnItemClickListener();
        onItemClick.onItemClick(parent, view, pos, view.getId());
        sel.setChecked(true);
        selectedButton = sel;
        selectedPosition = pos;
    }
    private void onRowClick(ViewGroup parent, RadioButton sel, int pos, View view) {
        selectRow((ListView)parent, view, sel, pos);
    }

    private void onTitleClick(ViewGroup parent, RadioButton sel, int pos, View view) {
        selectRow((ListView)parent, view, sel, pos);
    }

    private void onSubtitleClick(ViewGroup parent, RadioButton sel, int pos, View view) {
        selectRow((ListView)parent, view, sel, pos);
    }

    private void onRadioClick(ViewGroup parent, RadioButton sel, int pos, View view) {
        selectRow((ListView)parent, view, sel, pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CertificateDetails cert = certificates[position];

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.certlistrow, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.issuedTo);
        label.setText(cert.getIssuedToCommonName());

        TextView secondaryLabel = (TextView) convertView.findViewById(R.id.issuedBy);
        secondaryLabel.setText(cert.getIssuedByCommonName());

        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.certSelectRadio);
        // Setting the state on every bind is needed because convertView may be recycled from
        // another row. For example, with selectedPosition 2, a view reused from row 2 to show row
        // 5 is unchecked here.
        radioButton.setChecked(position == selectedPosition);
        if (position == selectedPosition) {
            selectedButton = radioButton;
        }
        // Listeners are replaced on every bind so a recycled view reports its current position and
        // radio button, not those it had when first created.
        convertView.setOnClickListener(view -> onRowClick(parent,  radioButton, position, view));
        label.setOnClickListener(view -> onTitleClick(parent,  radioButton, position, view));
        secondaryLabel.setOnClickListener(view -> onSubtitleClick(parent,  radioButton, position, view));
        radioButton.setOnClickListener(view -> onRadioClick(parent,  radioButton, position, view));
        return convertView;
    }

}
