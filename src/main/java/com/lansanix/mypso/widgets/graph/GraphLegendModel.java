/*
 * Holds one chart line's legend entry: its name, tag, colour, data points, drawn series and
 * selection flag. Equality depends on the name ignoring case, the selection flag and the tag
 * reference, while the hash uses only the case-folded name, so equal models always hash alike.
 */
package com.lansanix.mypso.widgets.graph;

import com.jjoe64.graphview.invictus.InvictusDataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lansanix.mypso.models.ChartColorModel;
import com.lansanix.mypso.models.SymptomTagModel;

import org.apache.commons.lang.builder.HashCodeBuilder;

public final class GraphLegendModel {
    private String name;
    private SymptomTagModel tagId;
    private ChartColorModel chartColor;
    private InvictusDataPoint[] data;
    private LineGraphSeries graphViewSeries;
    private boolean isSelected = false;

    public void setData(InvictusDataPoint[] data) {
        this.data = data;
    }

    public InvictusDataPoint[] getData() {
        return data;
    }

    public void setGraphViewSeries(LineGraphSeries graphViewSeries) {
        this.graphViewSeries = graphViewSeries;
    }

    public LineGraphSeries getGraphViewSeries() {
        return graphViewSeries;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setTagId(SymptomTagModel tagId) {
        this.tagId = tagId;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }

    public SymptomTagModel getTagId() {
        return tagId;
    }

    public ChartColorModel getChartColor() {
        return chartColor;
    }

    public void setChartColor(ChartColorModel chartColor) {
        this.chartColor = chartColor;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public int hashCode() {
        // 17 and 23 are the builder's seed and multiplier. The name is the only input, so models
        // with differing tags or selection may share a hash.
        HashCodeBuilder builder = new HashCodeBuilder(17, 23);

        builder.append(foldCase(this.name));

        return builder.toHashCode();
    }

    /**
     * Upper-cases and then lower-cases each char, the same mapping equalsIgnoreCase uses, so
     * "Itch" and "ITCH" both fold to "itch" and hash alike. Null stays null.
     */
    private static String foldCase(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder folded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            folded.append(Character.toLowerCase(Character.toUpperCase(value.charAt(i))));
        }
        return folded.toString();
    }

    /**
     * Two models are equal when their names match exactly or ignoring case (two nulls count as a
     * match), isSelected matches, and tagId is the same object. The data, colour and series are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && (o instanceof GraphLegendModel)) {

            GraphLegendModel toCompareWith = (GraphLegendModel) o;

            result = true;

            //name is not same
            if (this != toCompareWith) {
                // The first test catches exact matches and two nulls; the second runs only for
                // differing names and covers case differences. A null name never matches a
                // non-null one.
                if (!(name == null ? toCompareWith.name == null : name.equals(toCompareWith.name))
                        && ((name == null) || !name.equalsIgnoreCase(toCompareWith.getName()))) {
                    result = false;
                }
                // is selected is not same
                else if (isSelected != toCompareWith.isSelected) {
                    result = false;
                }
                // tag id is not same
                else if (tagId != toCompareWith.getTagId()) {
                    result = false;
                }
            }

        }

        return result;
    }

}
