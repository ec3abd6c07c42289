/*
 * Binds each Project to a row: Glide loads project.getImagePath() center-cropped into ivProject, a
 * tap on the row calls onOpen, and a tap on ivDelete calls onDelete. The adapter holds only the
 * list and one listener. Deleting or reloading is left to the listener's owner, which passes a new
 * list through setProjects.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved projects on the home screen: the result image as a thumbnail, a tap to open and a delete
 * button. The thumbnail is keyed by editTime, so a re-saved project shows its new image.
 */
public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ProjectHolder> {

    private List<Project> projects = new ArrayList<>();
    private ProjectActionListener listener;

    public void setOnProjectListener(ProjectActionListener listener) {
        this.listener = listener;
    }

    public void setProjects(List<Project> projects) {
        // null becomes an empty list, so getItemCount and onBindViewHolder never meet a null list;
        // a list that is given is kept, not copied.
        this.projects = projects == null ? new ArrayList<>() : projects;
        notifyDataSetChanged();
    }

    @Override
    public ProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project, parent, false);
        return new ProjectHolder(view);
    }

    @Override
    public void onBindViewHolder(ProjectHolder holder, int position) {
        Project project = projects.get(position);
        // Glide.with(view) ties the load to that view's lifecycle, and into() replaces any earlier
        // load still pending on a recycled ImageView.
        Glide.with(holder.ivProject)
                .load(project.getImagePath())
                .apply(new RequestOptions().centerCrop().signature(new ObjectKey(project.editTime)))
                .into(holder.ivProject);
        // The project is captured at bind time and the listener is read at tap time, so a listener
        // set after binding still receives taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpen(project);
            }
        });
        holder.ivDelete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDelete(project);
            }
        });
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    public interface ProjectActionListener {
        void onOpen(Project project);

        void onDelete(Project project);
    }

    static class ProjectHolder extends RecyclerView.ViewHolder {
        final ImageView ivProject;
        final ImageView ivDelete;

        ProjectHolder(View itemView) {
            super(itemView);
            ivProject = itemView.findViewById(R.id.ivProject);
            ivDelete = itemView.findViewById(R.id.ivDelete);
        }
    }
}
