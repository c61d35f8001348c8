/*
 * Serializable description of a card's two faces. For the front and the back it keeps a background
 * colour, a background image string, a list of Draggable elements, and ids for the template and
 * the background. Orientation and ratio are shared by both faces. It is a plain mutable bean with
 * a no-argument constructor, getters and setters, so whatever saves or rebuilds it sets the fields
 * one by one. Lists are stored exactly as passed, not copied.
 */
package com.evririo.internal.wysiwyg.model;

import java.io.Serializable;
import java.util.List;

public class CardLayout implements Serializable {

    /**
     * Fixed so that serialized data stays readable across compatible class changes. Changing it
     * makes old streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 5984763900900085152L;
    /**
     * Fields without the Back suffix describe the front face, and each has a Back twin for the
     * reverse side.
     */
    private int backgroundColor;
    private int backgroundColorBack;
    private String backgroundImage;
    private String backgroundImageBack;
    private boolean landscape;
    /**
     * ratio is 0.0 until it is set, and nothing here checks that it is positive.
     */
    private double ratio;

    /**
     * Java serialization walks these lists, so the list and every element in it must be
     * serializable. A null list is allowed and stays null.
     */
    private List<Draggable> draggable;
    private List<Draggable> draggableBack;

    /**
     * Boxed Long ids can be null, which tells an unset id apart from 0.
     */
    private Long cardTemplateId;
    private Long cardTemplateBackId;
    private Long cardBackgroundId;
    private Long cardBackgroundBackId;

    public CardLayout() {
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColorBack() {
        return backgroundColorBack;
    }

    public void setBackgroundColorBack(int backgroundColorBack) {
        this.backgroundColorBack = backgroundColorBack;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }


    public String getBackgroundImageBack() {
        return backgroundImageBack;
    }

    public void setBackgroundImageBack(String backgroundImageBack) {
        this.backgroundImageBack = backgroundImageBack;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public List<Draggable> getDraggable() {
        return draggable;
    }

    public void setDraggable(List<Draggable> draggable) {
        this.draggable = draggable;
    }

    public List<Draggable> getDraggableBack() {
        return draggableBack;
    }

    public void setDraggableBack(List<Draggable> draggableBack) {
        this.draggableBack = draggableBack;
    }

    public Long getCardTemplateId() {
        return cardTemplateId;
    }

    public void setCardTemplateId(Long cardTemplateId) {
        this.cardTemplateId = cardTemplateId;
    }

    public Long getCardTemplateBackId() {
        return cardTemplateBackId;
    }

    public void setCardTemplateBackId(Long cardTemplateBackId) {
        this.cardTemplateBackId = cardTemplateBackId;
    }

    public Long getCardBackgroundId() {
        return cardBackgroundId;
    }

    public void setCardBackgroundId(Long cardBackgroundId) {
        this.cardBackgroundId = cardBackgroundId;
    }

    public Long getCardBackgroundBackId() {
        return cardBackgroundBackId;
    }

    public void setCardBackgroundBackId(Long cardBackgroundBackId) {
        this.cardBackgroundBackId = cardBackgroundBackId;
    }

    @Override
    public String toString() {
        return "CardLayout{" +
                "backgroundColor=" + backgroundColor +
                ", backgroundColorBack=" + backgroundColorBack +
                ", backgroundImage='" + backgroundImage + '\'' +
                ", backgroundImageBack='" + backgroundImageBack + '\'' +
                ", landscape=" + landscape +
                ", ratio=" + ratio +
                ", draggable=" + draggable +
                ", draggableBack=" + draggableBack +
                ", cardTemplateId=" + cardTemplateId +
                ", cardTemplateBackId=" + cardTemplateBackId +
                ", cardBackgroundId=" + cardBackgroundId +
                ", cardBackgroundBackId=" + cardBackgroundBackId +
                '}';
    }
}
