package evlenor.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.Vector;

import evlenor.depboard.R;

/**
 * Panel listing route relations with one row per relation: a coloured reference cell, then a
 * destination cell. It stays hidden until setLines receives at least one relation.
 */
public class LineView extends RelativeLayout {
	// layout params donnes dans le XML
	private final Vector<ViewGroup.LayoutParams> mColumnToLayoutParams = new Vector<ViewGroup.LayoutParams>();
	
	public LineView(Context pContext) {
		super(pContext);
		initView(pContext);
	}

	public LineView(Context pContext, AttributeSet attrs) {
		super(pContext, attrs);
		initView(pContext);
	}

	public LineView(Context pContext, AttributeSet attrs, int defStyle) {
		super(pContext, attrs, defStyle);
		initView(pContext);
	}

	/**
	 * Affiche les lignes
	 * 
	 * La fonction change la visibilite du LineView
	 * N'enleve que ce qu'elle ajoute
	 * 
	 * @param pRelations les relations a afficher
	 * @param pLoadingMessage affiche le message de chargement
	 */
	public void setLines(final Collection<Relation> pRelations, final boolean pLoadingMessage) {
		final View lTabView = this.findViewById(R.id.tab);
		final LinearLayout lRowContener = (LinearLayout) this.findViewById(R.id.rowContener);
		final TextView lTextViewVarious = (TextView) this.findViewById(R.id.textViewVarious);
		
		// Rows are rebuilt from scratch, so repeated calls never accumulate rows.
		lRowContener.removeAllViews();
		
		// On met la phrase speciale
		if( pLoadingMessage ) {
			lTextViewVarious.setText(R.string.loading_lines);
			lTextViewVarious.setVisibility(VISIBLE);
		}
		else if( pRelations.size() == 0) {
			lTextViewVarious.setText(R.string.none_line);
			lTextViewVarious.setVisibility(VISIBLE);
		}
		else {
			lTextViewVarious.setVisibility(GONE);
		}
		
		// On cache la partie concernant les relations s'il n'y en a pas
		if( pRelations.size() == 0 ) {
			lTabView.setVisibility(GONE);
		}
		else {
			lTabView.setVisibility(VISIBLE);
	
			// Parcours les relations
			final LinearLayout.LayoutParams lRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
			for( final Relation lRelation: pRelations) {
				// Relations whose "type" tag is not "route" get no row, so the table can be
				// visible yet empty.
				if( !RelationIsValid(lRelation))
					continue;
				
				LinearLayout lRow = new LinearLayout(getContext());
				lRow.setOrientation(LinearLayout.HORIZONTAL);
				lRow.setLayoutParams(lRowParams);
				
				// Reference
				String lRef = "?";
				if( lRelation.keyToValue.containsKey("ref")) {
					lRef = lRelation.keyToValue.get("ref");
				}
				
				// Couleur
				int lColor = 0xff000000;
				if( lRelation.keyToValue.containsKey("colour")) {
					String lColorString = lRelation.keyToValue.get("colour");
					
					// A tag like "#ff0000" parses to 0xff0000, and adding the opaque alpha gives
					// 0xffff0000. The shorthand "#f00" is widened to "ff0000" first. Eight hex
					// digits overflow int and throw, like any unparsable value, so both fall
					// back to black.
					String lColorHex = lColorString.replace("#", "");
					if( lColorHex.length() == 3 )
						lColorHex = lColorHex.replaceAll("(.)", "$1$1");
					try {
						int lColorInt = Integer.parseInt(lColorHex, 16);
						lColor = lColor + lColorInt;
					}
					catch( NumberFormatException lException) {
						lColor = 0xff000000; // Noir
					}
				}
				
				// Creation de la vue
				TextView lTextView = new TextView(getContext());
				// Every cell of a column shares the same LayoutParams object taken from the
				// template row. row1 needs at least two children, or get(1) throws.
				lTextView.setLayoutParams(mColumnToLayoutParams.get(0));
				lTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				lTextView.setText(lRef);
				lTextView.setGravity(Gravity.CENTER);
				lTextView.setBackgroundColor(lColor);
				int lAverage = Color.red(lColor) + Color.green(lColor) + Color.blue(lColor);
				if( lAverage / 3 < 128)
					lTextView.setTextColor(0xffffffff);
				else
					lTextView.setTextColor(0xff000000);
				lRow.addView(lTextView);
				
				// to
				String lTo = "?";
				if( lRelation.keyToValue.containsKey("to")) {
					lTo = lRelation.keyToValue.get("to");
				}
				
				// Creation de la vue
				lTextView = new TextView(getContext());
				lTextView.setTextColor(0xff000000);
				lTextView.setLayoutParams(mColumnToLayoutParams.get(1));
				lTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				lTextView.setText(lTo);
				lRow.addView(lTextView);

				// On met la ligne
				lRowContener.addView(lRow);
			}
			
			// On affiche le panel
			setVisibility(VISIBLE);
		}
	}	
	
	/**
	 * @return true si la balise donnee est une relation de route
	 */
	public static boolean RelationIsValid(Relation pRelation) {
		// A missing "type" tag compares as false rather than throwing.
		boolean lIsValid = true;
		
		// Ceci est une route
		if( lIsValid && "route".equals(pRelation.keyToValue.get("type")) )
			lIsValid = true;
		else
			lIsValid = false;
		
		return lIsValid;
	}
	
	/**
	 * Inflates line_view into this view and starts hidden.
	 */
	private void initView(Context pContext) {
		LayoutInflater lInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lInflater.inflate(R.layout.line_view, this);
		
		// On copie la premiere ligne en tant que modele de ligne
		LinearLayout lLayoutRow = (LinearLayout) this.findViewById(R.id.row1);
		// Column index follows child order in row1: index 0 is the reference cell and 1 is the
		// destination cell.
		for( int lColumn = 0 ; lColumn < lLayoutRow.getChildCount() ; lColumn++) {
			final ViewGroup.LayoutParams lParams = lLayoutRow.getChildAt(lColumn).getLayoutParams();
			mColumnToLayoutParams.add(lParams);
		}
		
		// On cache le tout par defaut
		setVisibility(GONE);
	}
}
