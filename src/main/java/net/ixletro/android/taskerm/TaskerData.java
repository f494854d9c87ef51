package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's data as the data file holds it: projects (proj0, proj1, ...), tasks (task0, ...: id,
 * name and actions act0, act1, ...) and scenes (scene0, ...: name and the element kinds "els"
 * of Requirements.Kind). A task's actions are read by update.
 */
public class TaskerData
{
	public static final String TAG = "TaskerData";

	private final List<Project> projects = new ArrayList<Project>();
	private final Map<Integer, ParamReader> tasks = new LinkedHashMap<Integer, ParamReader>();
	private final Map<Integer, List<TaskAction>> actions = new HashMap<Integer, List<TaskAction>>();
	private final Map<String, ParamReader> scenes = new LinkedHashMap<String, ParamReader>();

	/**
	 * Reads the flat text of a data file; caller names the reader in the error for text that is
	 * no data file.
	 */
	public void load(Context context, String caller, String text)
	{
		ParamReader data = (text == null) ? null : ParamReader.unflatten(text);
		if (data == null)
			throw new IllegalArgumentException(caller + ": no data");
		data.getVersion(TAG, 1);
		for (int i = 0; data.hasKey("proj" + i); i++)
			projects.add(new Project(data.readArg("proj" + i)));
		for (int i = 0; data.hasKey("task" + i); i++)
			tasks.put(data.readArg("task" + i).getInt("id"), data.readArg("task" + i));
		for (int i = 0; data.hasKey("scene" + i); i++)
			scenes.put(data.readArg("scene" + i).getString("name"), data.readArg("scene" + i));
	}

	public ParamReader pack(int flags)
	{
		ParamReader data = new ParamReader(TAG, 1);
		for (int i = 0; i < projects.size(); i++)
			data.putParams("proj" + i, projects.get(i).pack(flags));
		int i = 0;
		for (ParamReader task : tasks.values())
			data.putParams("task" + i++, task);
		i = 0;
		for (ParamReader scene : scenes.values())
			data.putParams("scene" + i++, scene);
		return data;
	}

	/**
	 * Reads every task's actions from its stored params.
	 */
	public void update()
	{
		actions.clear();
		for (Map.Entry<Integer, ParamReader> task : tasks.entrySet())
		{
			List<TaskAction> list = new ArrayList<TaskAction>();
			for (int i = 0; task.getValue().hasKey("act" + i); i++)
				list.add(new TaskAction(task.getValue().readArg("act" + i)));
			actions.put(task.getKey(), list);
		}
	}

	public Project getProject(int index) { return projects.get(index); }

	/** The id of the task named name, or -1. */
	public int getTaskId(String name)
	{
		for (Map.Entry<Integer, ParamReader> task : tasks.entrySet())
			if (name.equals(task.getValue().getString("name")))
				return task.getKey();
		return -1;
	}

	/** Null when there is no task id. */
	public String getTaskName(int id) { return tasks.containsKey(id) ? tasks.get(id).getString("name") : null; }

	public int getTaskCount() { return tasks.size(); }

	/** Whether a scene of the project holds an element of kind. */
	public boolean uses(int project, Requirements.Kind kind)
	{
		for (String scene : getProject(project).getSceneNames())
			if (scenes.containsKey(scene) && AppConfig.split(scenes.get(scene).getString("els")).contains(kind.name()))
				return true;
		return false;
	}

	/** The actions of the project's tasks, as update read them. */
	public List<TaskAction> getActions(int project)
	{
		List<TaskAction> list = new ArrayList<TaskAction>();
		for (int id : getProject(project).getTaskIds())
			if (actions.containsKey(id))
				list.addAll(actions.get(id));
		return list;
	}

	/**
	 * The packages of the plugin actions in project 0's tasks, with their app labels. A plugin
	 * that is not installed is left out with installedOnly, else labelled by its package.
	 */
	public Map<String, String> getPluginLabels(PackageManager pm, boolean installedOnly)
	{
		Map<String, String> labels = new LinkedHashMap<String, String>();
		for (TaskAction action : getActions(0))
		{
			if (action.getCode() < ActionTable.FIRST_PLUGIN_CODE)
				continue;
			String pkg = action.getStringArg(1).getValue();
			try {
				labels.put(pkg, String.valueOf(pm.getApplicationInfo(pkg, 0).loadLabel(pm)));
			} catch (PackageManager.NameNotFoundException e) {
				if (!installedOnly)
					labels.put(pkg, pkg);
			}
		}
		return labels;
	}

	/**
	 * What the project uses: its tasks (OwnerRef.KIND_TASK, by name).
	 */
	public Usage getUsage(PackageManager pm, Project project)
	{
		Usage usage = new Usage();
		for (int id : project.getTaskIds())
			if (tasks.containsKey(id))
				usage.refs.add(new OwnerRef(OwnerRef.KIND_TASK, getTaskName(id), getTaskName(id)));
		return usage;
	}

	public static class Usage
	{
		private final List<OwnerRef> refs = new ArrayList<OwnerRef>();

		public ArrayList<OwnerRef> getRefs(int kind, OwnerRef.Sort sort)
		{
			ArrayList<OwnerRef> result = new ArrayList<OwnerRef>();
			for (OwnerRef ref : refs)
				if (ref.kind == kind)
					result.add(ref);
			OwnerRef.sort(result, sort);
			return result;
		}
	}

	public String[] getLabels(List<OwnerRef> refs)
	{
		String[] labels = new String[refs.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = refs.get(i).label;
		return labels;
	}

	public String[] getValues(List<OwnerRef> refs)
	{
		String[] values = new String[refs.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = refs.get(i).value;
		return values;
	}
}
