package net.ixletro.android.taskerm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A project of the data file: its name, the ids of its tasks, the names of its scenes and, once
 * set, the config of the app made from it (null before).
 */
public class Project
{
	public static final String TAG = "Project";

	private final String name;
	private final List<Integer> taskIds = new ArrayList<Integer>();
	private final List<String> sceneNames;
	private final AppConfig kidConfig;

	public Project(ParamReader params)
	{
		params.getVersion(TAG, 1);
		name = params.getString("name");
		for (String id : AppConfig.split(params.getString("tids")))
			taskIds.add(Integer.valueOf(id));
		sceneNames = AppConfig.split(params.getString("scenes"));
		ParamReader kid = params.readArg("kid");
		kidConfig = (kid == null) ? null : new AppConfig(kid);
	}

	public ParamReader pack(int flags)
	{
		ParamReader params = new ParamReader(TAG, 1);
		params.putString("name", name);
		params.putString("tids", TextUtils.join(",", taskIds));
		if (!sceneNames.isEmpty()) params.putString("scenes", TextUtils.join(",", sceneNames));
		if (kidConfig != null) params.putParams("kid", kidConfig.pack(flags));
		return params;
	}

	public String getName() { return name; }
	public List<Integer> getTaskIds() { return taskIds; }
	public boolean hasTask(int id) { return taskIds.contains(id); }
	public List<String> getSceneNames() { return sceneNames; }
	public AppConfig getKidConfig() { return kidConfig; }
}
