/*
 * Lists every template side of every model in one book, two rows per template, and lets the user
 * edit a side's text or long-press a row to set the book's template filter. Each row keeps only
 * the model name, the template index and the side key. editTemplate uses these to walk from the
 * book through models, the model and tmpls to the template map, which it changes in place before
 * saving. After an edit, a filter change or a reset, the book's cards are removed from the
 * floating window and the widget.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;

public class BookTemplatesActivity extends Activity {
	private String bookName;
	private TemplateListAdapter templateAdapter;
	/**
	 * Rows are built once in onCreate and are not rebuilt after a reset.
	 */
	private List<Map> templateItems = new ArrayList<Map>();
	
	/**
	 * Row map: "model" is the model name, "id" the template index, "side" the key of the field to
	 * edit.
	 */
	private Map buildItem(String model, int index, Map template, String side) {
		Map item = new HashMap();
		item.put("model", model);
		item.put("id", index);
		item.put("side", side);
		return item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		bookName = ActivityUtils.getIntentExtras(this).getString("book");
		Map<String, Object> book = BookManager.getInstance().findBook(bookName);
		
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, R.string.templates, R.layout.templates_activity);
		
		// A book that is not found leaves the list empty.
		if (book != null) {
			Map<String, Object> models = MapUtils.toMap(book.get("models"));
			for (final String model : models.keySet()) {
				List<Map> tmpls = MapUtils.toList(MapUtils.toMap(models.get(model)).get("tmpls"));
				// Example: a model with two templates adds (0, qfmt), (0, afmt), (1, qfmt) and (1,
				// afmt), in that order.
				for (int i = 0; i < tmpls.size(); i++) {
					templateItems.add(buildItem(model, i, tmpls.get(i), "qfmt"));
					templateItems.add(buildItem(model, i, tmpls.get(i), "afmt"));
				}
			}
		}
		
		ListView templateList = (ListView)findViewById(R.id.templates_list);
		templateAdapter = new TemplateListAdapter(this, templateItems);
		templateList.setAdapter(templateAdapter);
		templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				editTemplate(position);
			}});
		templateList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				//设置模版为过滤模版
				setTemplateFilter(position);
				return true;
			}});
	}
	
	private void editTemplate(int position) {
		Map item = templateItems.get(position);
		// The book is looked up again, and the row's model and id pick the template, so the edit
		// lands in the current book data.
		final Map template = MapUtils.toMap(MapUtils.toList(MapUtils.toMap(MapUtils.toMap(BookManager.getInstance().findBook(bookName)
				.get("models")).get(item.get("model")))
				.get("tmpls")).get(MapUtils.getInt(item.get("id"))));
		final String side = (String)item.get("side");
		
		EditText editText = new EditText(this);
		editText.setText(MapUtils.toText(template.get(side)));
		editText.setTextSize(15);
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.edit_template)
				.setView(editText)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Writes the edited text into the template map, then persists and
								// removes displayed cards so they are drawn again.
								template.put(side, editText.getText().toString());
								BookManager.getInstance().savePersistData();
								
								//更新显示
								FloatCardWindow.getInstance().removeCard(bookName);
								WidgetView.removeCardsByDeck(bookName);
							}
						})
				.show();
	}
	
	private void setTemplateFilter(int position) {
		Map item = templateItems.get(position);
		final Map book = BookManager.getInstance().findBook(bookName);
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.template_filter)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The filter stores the template index, so both rows of one
								// template set the same value.
								book.put("template_filter", item.get("id"));
								BookManager.getInstance().savePersistData();
								
								//更新显示
								FloatCardWindow.getInstance().removeCard(bookName);
								WidgetView.removeCardsByDeck(bookName);
							}
						})
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.templates, menu);
		return true;
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reset goes through refreshModels and then removes displayed cards; the rows already
		// listed stay as they are.
		case R.id.templates_reset:
			//重置所有模版
			BookManager.getInstance().refreshModels(bookName);
			//更新显示
			FloatCardWindow.getInstance().removeCard(bookName);
			WidgetView.removeCardsByDeck(bookName);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
