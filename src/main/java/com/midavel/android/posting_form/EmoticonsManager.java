/*
 * Builds the emoticon list once, when the manager is created. The list comes from a cached remote
 * JSON array when the config names a data source, and otherwise from a bundled XML resource.
 * createView inflates the panel and attaches the shared adapter. setOnEmoticonClickAction and
 * clear change the adapter's click callback. clear relies on createView having run first, because
 * before that the view field is null.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmoticonsManager {

    private final Context context;
    private EmoticonAdapter adapter;
    private EmoticonPanelView view;

    public EmoticonsManager(@NonNull Context context, @Nullable JSONObject config) {
        this.context = context;
        this.adapter = createAdapter(getItems(config));
    }

    @NonNull
    private EmoticonAdapter createAdapter(@NonNull ArrayList<Emoticon> items) {
        return new EmoticonAdapter(items);
    }

    @NonNull
    private ArrayList<Emoticon> getItems(@Nullable JSONObject config) {
        ArrayList<Emoticon> items = null;

        if (config != null) {
            String dataSourceUrl = config.optString("dataSourceUrl");
            if (!"".equals(dataSourceUrl)) {
                JSONArray remoteEmoticons = CacheManager.getHttpStorage().get(dataSourceUrl, JSONArray.class);

                // The bundled fallback applies only when the cache has no array. A cached array
                // whose entries all fail to parse still yields an empty remote list.
                items = Option.option(remoteEmoticons)
                        .map(array -> loadRemoteEmoticons(array))
                        .getOrElse(() -> loadLocalEmoticons()
                        );

            } else {
                items = loadLocalEmoticons();
            }
        } else {
            items = loadLocalEmoticons();
        }

      return items;
    }

    @NonNull
    public View createView(@NonNull ViewGroup rootView) {
        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = (EmoticonPanelView)inflater.inflate(
                R.layout.recycler_emoticon_layout, rootView, false);
        view.setAdapter(adapter);

        return view;
    }

    @NonNull
    public View createView(@NonNull ViewGroup rootView, @Nullable Fn.VoidUnary<Emoticon> action) {
        this.view = (EmoticonPanelView) createView(rootView);
        setOnEmoticonClickAction(action);
        return view;
    }

    public void clear(){
        view.clear();
        adapter.setOnEmoticonClickListener(null);
    }

    @NonNull
    private ArrayList<Emoticon> loadLocalEmoticons() {
        final ArrayList<Emoticon> items = new ArrayList<>();

        final Resources resources = context.getResources();
        final Node doc = Utils.readXmlDocument(resources.openRawResource(R.raw.post_emoticons)).get();
        final NodeList nodes = doc.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                int resourceId = resources.getIdentifier(
                        node.getAttributes().getNamedItem("bitmap").getTextContent(),
                        null, context.getPackageName());

                final String text = node.getAttributes().getNamedItem("text").getTextContent();

                items.add(new Emoticon(resourceId, text));
            }
        }

        return items;
    }


    @Nullable
    private ArrayList<Emoticon> loadRemoteEmoticons(@NonNull JSONArray array)
    {
        final ArrayList<Emoticon> items = new ArrayList<>();

        String url;
        String text;
        JSONObject item;

        // Entries missing "url" or "symbol", or entries that are not objects, are skipped after
        // their stack trace is printed, so the list keeps only well-formed items in their original
        // order.
        for (int i = 0; i < array.length(); i++) {
            try {
                item = array.getJSONObject(i);
                url = item.getString("url");
                text = item.getString("symbol");

                items.add(new Emoticon(url, text));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    public boolean setOnEmoticonClickAction(@Nullable Fn.VoidUnary<Emoticon> action)
    {
        // The constructor always assigns the adapter, so in practice this returns true.
        if(adapter == null)
        {
            return false;
        }

        adapter.setOnEmoticonClickListener(action);
        return true;
    }
}
