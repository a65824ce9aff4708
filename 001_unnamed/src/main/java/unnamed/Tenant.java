/*
 * Describes an occupant by a job index and a level (101 and 0 by default), and moves score and
 * occupancy between the creature and a Plot. occupy and transfer put the tenant on the plot before
 * calling harvest, so recovery starts without the plot's commission being charged. evict takes a
 * debt and vacates the plot. Rent and base values are signed bytes read from the main resource
 * table, eight entries per job.
 */
package unnamed;

public final class Tenant {

    private int level;
    private int job;

    public Tenant() {
        this.reset();
    }

    private void reset() {
        this.level = 101;
        this.job = 0;
    }

    public void set(int pJob, int pLevel) {
        level = pLevel;
        job = pJob;
    }

    public int getLevel() {
        return level;
    }

    public int getSkill() {
        return job;
    }

    public boolean evict(Plot pPlot, int pDebt) {
        GameContext.creature.subtractScore(pDebt);
        pPlot.setTenant(null);
        GameContext.screen.playSound(2);
        return true;
    }

    public void transfer(Tenant pMigrant, Plot pPlot, int pSum) {
        pPlot.setTenant(pMigrant);
        if (!pPlot.isPaused()) {
            pPlot.harvest();
        }
    }

    public boolean occupy(Plot pPlot, int pSum) {
        GameContext.creature.addScore(pSum);
        pPlot.setTenant(this);
        GameContext.screen.playSound(1);
        if (!pPlot.isPaused()) {
            pPlot.harvest();
        }
        return true;
    }

    /**
     * A tenant already on the plot pays nothing. Kinds 1, 2, 3 and 4 read entries 1, 3, 2 and 0 of
     * the job's group, and the level reads entry 4 plus level. Bytes 80 and 50 give 80*50/100 + 10
     * = 50.
     */
    public int computeRent(Plot pPlot) {
        if (pPlot.getTenant() == this) {
            return 0;
        }
        byte[] table = Bootstrap.getMainResource();
        short kindOffset = 0;
        int base = 8 * job;
        switch (pPlot.getKind()) {
            case 1:
                kindOffset = Assets.textOffset(table, 674, 1 + base);
                break;
            case 2:
                kindOffset = Assets.textOffset(table, 674, 3 + base);
                break;
            case 3:
                kindOffset = Assets.textOffset(table, 674, 2 + base);
                break;
            case 4:
                kindOffset = Assets.textOffset(table, 674, 0 + base);
                break;
            case Plot.TYPE_CLIENT:
                break;
            case Plot.TYPE_NONE:
                break;
            default:
                break;
        }
        short levelOffset = Assets.textOffset(table, 674, 4 + pPlot.getLevel() + base);
        return table[kindOffset] * table[levelOffset] / 100 + 10;
    }

    public int getBase() {
        byte[] table = Bootstrap.getMainResource();
        int base = 8 * job;
        // Entry 7 of the job's group; for example, index 23 for job 2.
        short index = Assets.textOffset(table, 674, 7 + base);
        return table[index];
    }
}
