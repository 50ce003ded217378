/*
 * Models a route leg as a keyed record with an origin, a destination and an ordered list of turn
 * instructions, each carrying its own coordinate path. Object fields start as fresh empty
 * instances rather than null, except an instruction's description. Each getter hands back the
 * stored object itself, so a caller that mutates a returned list or coordinate changes this
 * record.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class DrivingDirection implements IPrimaryKeyed
{
    private PrimaryKey _key = new PrimaryKey();
    private Coordinate _origin = new Coordinate();
    private Coordinate _destination = new Coordinate();
    private List<Instruction> _instructions = new ArrayList<DrivingDirection.Instruction>();
    
    /**
     * One step of the directions. The street name starts as an empty string and the ramp flag as
     * false, while the description stays null until set.
     */
    public static class Instruction
    {
        private String _description;
        private List<Coordinate> _path = new ArrayList<Coordinate>();
        private boolean _isForARamp = false;
        private String _streetName = "";
        
        public String getDescription()
        {
            return _description;
        }
        
        public void setDescription(String description)
        {
            _description = description;
        }
        
        public boolean getIsForARamp()
        {
            return _isForARamp;
        }
        
        public void setIsForARamp(boolean isForARamp)
        {
            _isForARamp = isForARamp;
        }
        
        public List<Coordinate> getPath()
        {
            return _path;
        }
        
        public void setPath(List<Coordinate> path)
        {
            _path = path;
        }
        
        public String getStreetName()
        {
            return _streetName;
        }
        
        public void setStreetName(String streetName)
        {
            _streetName = streetName;
        }
    }
    
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }
    
    public void setKey(PrimaryKey key)
    {
        _key = key;
    }
    
    public Coordinate getOrigin()
    {
        return _origin;
    }
    
    public void setOrigin(Coordinate origin)
    {
        _origin = origin;
    }
    
    public Coordinate getDestination()
    {
        return _destination;
    }
    
    public void setDestination(Coordinate destination)
    {
        _destination = destination;
    }
    
    public List<Instruction> getInstructions()
    {
        return _instructions;
    }
    
    /**
     * Stores the passed list reference as is, so later changes the caller makes to that list show
     * through getInstructions.
     */
    public void setInstructions(List<Instruction> instructions)
    {
        _instructions = instructions;
    }
}
