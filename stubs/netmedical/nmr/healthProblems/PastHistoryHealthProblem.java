// Stand-in for the host's PastHistoryHealthProblem, a problem of the past health history.
package netmedical.nmr.healthProblems;

public class PastHistoryHealthProblem extends HealthProblem {
}
