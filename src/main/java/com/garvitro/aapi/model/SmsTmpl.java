/*
 * Holds a reusable SMS text with its group; dbBinding adds both to the inherited values for table
 * sms_tmpl under the tmpl_group and template columns, and toString returns the raw template so
 * lists display the text itself.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.db.invoker.ContentHolder;

public class SmsTmpl extends BasicBean {
    private String group;
    private String tmpl;

    @Override
    public void dbBinding(ContentHolder holder) {
        super.dbBinding(holder);

        holder.setTable("sms_tmpl");
        holder.getValues().put("tmpl_group", getGroup());
        holder.getValues().put("template", getTemplate());
    }

    public String getTemplate() {
        return this.tmpl;
    }

    @Override
    public String toString() {
        return this.tmpl;
    }

    public void setTemplate(String template) {
        this.tmpl = template;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
