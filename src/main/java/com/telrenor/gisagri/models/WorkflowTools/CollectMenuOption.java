/*
 * Pairs a process definition with an optional thumbnail bitmap for one card of the collect menu;
 * both are held by reference and can be swapped through the setters.
 */
package com.telrenor.gisagri.models.WorkflowTools;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;

/**
 * Opção do menu de coleta: uma definição de processo e a miniatura do card (pode ser null).
 */
public class CollectMenuOption {

    private WorkflowProcessDefinition workflowProcessDefinition;
    /**
     * Null means the card has no image, so code reading getThumbnail has to handle that case.
     */
    @Nullable
    private Bitmap thumbnail;

    public CollectMenuOption(final WorkflowProcessDefinition workflowProcessDefinition, @Nullable final Bitmap thumbnail) {
        this.workflowProcessDefinition = workflowProcessDefinition;
        this.thumbnail = thumbnail;
    }

    public WorkflowProcessDefinition getWorkflowProcessDefinition() {
        return workflowProcessDefinition;
    }

    public void setWorkflowProcessDefinition(final WorkflowProcessDefinition workflowProcessDefinition) {
        this.workflowProcessDefinition = workflowProcessDefinition;
    }

    @Nullable
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(@Nullable final Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
