/*
 * Represents one navigation outcome leading from one Page to another, backed by a NavigationCase.
 * The getters read the case or its rule on every call, not the fields set in the constructor. The
 * setters write values back through the case, its rule or the owning document.
 */
package com.sun.rave.navigation;

import com.sun.rave.insync.faces.config.NavigationCase;

public class Link {

  String outcome;
  Page from;
  Page to;
  NavigationCase navcase;

  int[] arcX;
  int[] arcY;

  int fx;
  int fy;
  int tx;
  int ty;

  int lx;
  int ly;
  int lw;
  int lh;
  int lby;

  Link(String outcome, Page from, Page to, NavigationCase navcase) {
      this.outcome = outcome;
      this.from = from;
      this.to = to;

      this.navcase = navcase;
  }

  double la = 0.0;
  int portnum;

  public String toString() {
      // Dereferences from and to, so both must be non-null when the link is printed.
      return "Link["
          + from.name + "," + to.name + "," + outcome
          + "," + fx + "," + fy + "," + tx + "," + ty
          + "," + portnum
          + "]";
  }

    public String getFromOutcome() {
        return navcase.getFromOutcome();
    }

    public void setFromOutcome(String fromOutcome) {
        // Goes through the source page's document instead of writing the case directly, unlike the
        // two view setters below.
        from.doc.setOutcome(this, fromOutcome);
    }

    public String getFromView() {
        return navcase.getRule().getFromView();
    }

    public void setFromView(String fromView) {
        // Writes the from-view on the case's rule, not on the case itself.
        navcase.getRule().setFromView(fromView);
    }

    public String getToView() {
        return navcase.getToView();
    }

    public void setToView(String toView) {
        navcase.setToView(toView);
    }
}
