/*
 * Shows up to ten DSP output channels, each with a speaker-location spinner, a group spinner, a
 * master/slave icon and mute and invert checkboxes, and keeps their state in an OutputChannel
 * array and their group membership in a DspGroup array. User changes arrive through the spinner
 * and checkbox listeners, update that state and are sent to the device as DspCommand objects
 * through the activity's DspService. SetData (device values) and ParseXmlData (saved file) fill
 * the same state without touching widgets, and onHiddenChanged copies it into the widgets when the
 * screen is shown. WriteXml and GetInputData serialise the state back out, and per-channel flags
 * keep reselections made by code from being sent to the device again.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as the listener for every spinner and checkbox it creates. It is also passed as the
 * IGroupInterface argument to DspGroup.RemoveChannel.
 */
public class FragmentOutputs_X extends CScreenNavigation  implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        IGroupInterface
{

    // Members
    private MainActivity mainActivity;


    // Local Commands
    private final DspCommand input_source_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE);
    private final DspCommand input_level_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_LEVEL);
    private final DspCommand amp_turn_on_delay_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY);
    private final DspCommand amp_turn_on_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON);
    private final DspCommand mute_sw_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_MUTE_SW);
    private final DspCommand invert_sw_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INVERT_SW);
    /**
     * The command objects are created once and reused. Each send first calls SetData to replace
     * the payload, so a command carries only the values set just before it is sent.
     */
    private final DspCommand set_speaker_location_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_SPEAKER_LOCATION);
    private final DspCommand set_group_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_GROUP);


    // Spinners and text views
    private NoDefaultSpinner[] spinnerLocations;
    /**
     * Widget arrays are filled in onCreateView and indexed by channel number, the same index used
     * by outputChannels and every id table.
     */
    private NoDefaultSpinner[] spinnerGroups;

    /**
     * Each icon shows whether its channel is master or slave of its group, and in that group's
     * colour. It is hidden when the channel has no icon.
     */
    private ImageView[] iconGroups;
    private ArrayAdapter<String>[] adapterLocations;
    private ArrayAdapter<String>[] adapterGroups;

    // Check boxes
    private CheckBox[]  checkboxesMute;
    private CheckBox[]  checkboxesInvert;


    // Controls
    private boolean controlsAreVisible = false;
    private boolean inputControlsAreEnabled = true;
    private boolean updatingControls = false;
    private int ampTurnOnDelay = 0;
    private int lastAmpTurnOnDelay = 0;
    /**
     * Stays 10 until onHiddenChanged reads the count from the activity. EnableControls loops over
     * this many channels, and onHiddenChanged hides the rows past it.
     */
    private int numberSupportedChannels = 10;

    // Layouts
    private LinearLayout[] LayoutOutputs;


    /**
     * One row layout per channel. A row is set to GONE when its channel is beyond the supported
     * count.
     */
    private int[] layoutIds =
            {
                    R.id.LayoutOutputs_1,
                    R.id.LayoutOutputs_2,
                    R.id.LayoutOutputs_3,
                    R.id.LayoutOutputs_4,
                    R.id.LayoutOutputs_5,
                    R.id.LayoutOutputs_6,
                    R.id.LayoutOutputs_7,
                    R.id.LayoutOutputs_8,
                    R.id.LayoutOutputs_9,
                    R.id.LayoutOutputs_10,
            };

    private int[] locationSpinnnerIds =
            {
                    R.id.Spinner_Location_1,
                    R.id.Spinner_Location_2,
                    R.id.Spinner_Location_3,
                    R.id.Spinner_Location_4,
                    R.id.Spinner_Location_5,
                    R.id.Spinner_Location_6,
                    R.id.Spinner_Location_7,
                    R.id.Spinner_Location_8,
                    R.id.Spinner_Location_9,
                    R.id.Spinner_Location_10,
            };

    private int[] groupSpinnnerIds =
            {
                    R.id.Spinner_Group_1,
                    R.id.Spinner_Group_2,
                    R.id.Spinner_Group_3,
                    R.id.Spinner_Group_4,
                    R.id.Spinner_Group_5,
                    R.id.Spinner_Group_6,
                    R.id.Spinner_Group_7,
                    R.id.Spinner_Group_8,
                    R.id.Spinner_Group_9,
                    R.id.Spinner_Group_10,
            };


    private int[] iconGroupIds =
            {
                    R.id.Icon_Group_1,
                    R.id.Icon_Group_2,
                    R.id.Icon_Group_3,
                    R.id.Icon_Group_4,
                    R.id.Icon_Group_5,
                    R.id.Icon_Group_6,
                    R.id.Icon_Group_7,
                    R.id.Icon_Group_8,
                    R.id.Icon_Group_9,
                    R.id.Icon_Group_10,
            };


    /**
     * Indexed by group index minus one, because group 0 gets no icon. Group 1 maps to gray, group
     * 2 to red, and so on up to group 7 (violet).
     */
    private int[] pngMasterIds =
            {
                    R.drawable.icon_master_gray,
                    R.drawable.icon_master_red,
                    R.drawable.icon_master_orange,
                    R.drawable.icon_master_yellow,
                    R.drawable.icon_master_green,
                    R.drawable.icon_master_blue,
                    R.drawable.icon_master_violet,
            };

    /**
     * Same indexing as pngMasterIds. The entry at a given index is the slave version of the same
     * colour.
     */
    private int[] pngSlaveIds =
            {
                    R.drawable.icon_slave_gray,
                    R.drawable.icon_slave_red,
                    R.drawable.icon_slave_orange,
                    R.drawable.icon_slave_yellow,
                    R.drawable.icon_slave_green,
                    R.drawable.icon_slave_blue,
                    R.drawable.icon_slave_violet,
            };


    private int[] checkboxMuteIds =
            {
                    R.id.Check_Mute_1,
                    R.id.Check_Mute_2,
                    R.id.Check_Mute_3,
                    R.id.Check_Mute_4,
                    R.id.Check_Mute_5,
                    R.id.Check_Mute_6,
                    R.id.Check_Mute_7,
                    R.id.Check_Mute_8,
                    R.id.Check_Mute_9,
                    R.id.Check_Mute_10,
            };

    private int[] checkboxInvertIds =
            {
                    R.id.Check_Invert_1,
                    R.id.Check_Invert_2,
                    R.id.Check_Invert_3,
                    R.id.Check_Invert_4,
                    R.id.Check_Invert_5,
                    R.id.Check_Invert_6,
                    R.id.Check_Invert_7,
                    R.id.Check_Invert_8,
                    R.id.Check_Invert_9,
                    R.id.Check_Invert_10,
            };



    /**
     * Per-channel state that outlives the view. SetData and ParseXmlData write it, the listeners
     * update it, and onHiddenChanged, WriteXml and GetInputData read it.
     */
    class OutputChannel
    {
        DspInput position;
        /**
         * Index into groups. Group 0 has no master/slave icon.
         */
        int      groupIndex;
        boolean  muted;
        boolean  inverted;

        /**
         * Set just before code moves the location spinner. onItemSelected then updates the enable
         * states but does not send the location to the device, and it clears the flag afterwards.
         */
        boolean  settingLocationSpinner;
        /**
         * Set when onHiddenChanged reselects a nonzero group. The next group-spinner event then
         * skips regrouping and sending, and clears the flag.
         */
        boolean  updatingScreen;
    }

    /**
     * Every id table above is indexed by the same channel number, so all of them must have this
     * length (10).
     */
    private OutputChannel[]  outputChannels = new OutputChannel[locationSpinnnerIds.length];
    /**
     * Built so that groups[n] is constructed with n. AddChannelToGroup relies on that match
     * between groupID and array index.
     */
    private DspGroup[]       groups         = new DspGroup[DspGroup.maxNumberGroups];


    public static FragmentOutputs_X newInstance()
    {
        return new FragmentOutputs_X();
    }

    /**
     * Channel and group state is built here, independent of any view, so SetData, ParseXmlData and
     * WriteXml work before onCreateView has run.
     */
    public FragmentOutputs_X()
    {
        int         index;

        // Initialize class members that don't require the activity
        for (index=0; index<locationSpinnnerIds.length; index++)
        {
            outputChannels[index] = new OutputChannel();
            // A new channel starts unused, in group 0, unmuted and not inverted.
            outputChannels[index].position = new DspInput(DspInput.SPEAKER_POSITIONS.NOT_USED);
            outputChannels[index].groupIndex               = 0;
            outputChannels[index].muted                    = false;
            outputChannels[index].inverted                 = false;
            outputChannels[index].settingLocationSpinner   = false;
            outputChannels[index].updatingScreen           = false;
        }

        for (index=0; index<DspGroup.maxNumberGroups; index++)
            groups[index] = new DspGroup(index);
    }

    /**
     * Inflates the layout and looks up each channel's widgets through the id tables. Every spinner
     * and checkbox starts disabled and stays so until EnableControls or a location selection
     * enables it.
     */
    @Override
    public View onCreateView(
            LayoutInflater   inflater,
            ViewGroup        container,
            Bundle           savedInstanceState)
    {
        Context     context;
        View        view;
        int         index;


        // Kept for later calls that need the DSP service, the EQ fragments and the channel count.
        mainActivity  = (MainActivity)getActivity();
        view         =  inflater.inflate(R.layout.layout_outputs_x, container, false);

        if (view != null)
        {
            context  = container.getContext();

            // The group adapters are held only in this local array. Each spinner keeps its own
            // adapter after setAdapter.
            ArrayAdapter<String>[] groupAdapters;

            adapterLocations     = new ArrayAdapter[locationSpinnnerIds.length];
            spinnerLocations     = new NoDefaultSpinner[locationSpinnnerIds.length];
            groupAdapters        = new ArrayAdapter[locationSpinnnerIds.length];
            spinnerGroups        = new NoDefaultSpinner[locationSpinnnerIds.length];
            iconGroups           = new ImageView[locationSpinnnerIds.length];
            checkboxesMute       = new CheckBox[locationSpinnnerIds.length];
            checkboxesInvert     = new CheckBox[locationSpinnnerIds.length];

            LayoutOutputs = new LinearLayout[layoutIds.length];
            for (index = 0; index < locationSpinnnerIds.length; index++)
            {
                LayoutOutputs[index] = view.findViewById(layoutIds[index]);


                // Location Spinner
                adapterLocations[index] = new ArrayAdapter<String>(context, R.layout.layout_spinner_selected_item, DspInput.strNames);
                adapterLocations[index].setDropDownViewResource(R.layout.layout_spinner_dropdown);

                spinnerLocations[index] = view.findViewById(locationSpinnnerIds[index]);
                spinnerLocations[index].setSelection(outputChannels[index].position.GetPosition());
                spinnerLocations[index].setEnabled(false);
                spinnerLocations[index].setAdapter(adapterLocations[index]);
                spinnerLocations[index].setOnItemSelectedListener(this);


                // Group Spinner
                groupAdapters[index] = new ArrayAdapter<String>(context, R.layout.layout_spinner_selected_item, DspInput.strGroups);
                groupAdapters[index].setDropDownViewResource(R.layout.layout_spinner_dropdown);

                spinnerGroups[index]  = view.findViewById(groupSpinnnerIds[index]);
                spinnerGroups[index].setSelection(outputChannels[index].groupIndex);
                spinnerGroups[index].setEnabled(false);
                spinnerGroups[index].setAdapter(groupAdapters[index]);
                spinnerGroups[index].setOnItemSelectedListener(this);



                iconGroups[index]           = view.findViewById   (iconGroupIds  [index]);

                // Checkboxes start unchecked. onHiddenChanged later sets them from the stored mute
                // and invert flags.
                checkboxesMute[index] = view.findViewById  (checkboxMuteIds        [index]);
                checkboxesMute[index].setEnabled(false);
                checkboxesMute[index].setChecked(false);
                checkboxesMute[index].setOnCheckedChangeListener(this);

                checkboxesInvert[index] = view.findViewById (checkboxInvertIds       [index]);
                checkboxesInvert[index].setEnabled(false);
                checkboxesInvert[index].setChecked(false);
                checkboxesInvert[index].setOnCheckedChangeListener(this);

            }
        }

        return view;
    }


    /**
     * Stops at the first channel whose position is not NOT_USED and returns true. It returns false
     * only when all ten channels are unused.
     */
    public boolean AnyChannelAssigned()
    {
        boolean     retVal = false;

        for (int index = 0; index < outputChannels.length; index++)
        {
            // Position 0 means the channel is not used
            if (outputChannels[index].position.GetPosition() != DspInput.SPEAKER_POSITIONS.NOT_USED.value)
            {
                retVal = true;
                break;
            }
        }

        return retVal;
    }


    /**
     * Returns the icon for the channel's group, or -1 when there is none. Example: groupIndex 3
     * gives entry 2 (orange), taken from pngMasterIds if groups[3] reports the channel as master
     * and from pngSlaveIds otherwise. Group 0, a group above 7, or a channel outside 0..9 all give
     * -1.
     */
    int GetPngId(int Channel)
    {
        int     retVal = -1;
        int     groupIndex;

        if ((Channel >= 0) && (Channel < locationSpinnnerIds.length))
        {
            groupIndex = outputChannels[Channel].groupIndex-1;
            if ((groupIndex >=0) && (groupIndex < pngMasterIds.length))
            {
                if (groups[groupIndex+1].ChannelIsMaster(Channel)) retVal = pngMasterIds[groupIndex];
                else                                               retVal = pngSlaveIds [groupIndex];
            }
        }
        return retVal;
    }


    /**
     * Does no range check, so Channel must be 0..9. It asks only the channel's current group.
     */
    boolean isSlave(int Channel)
    {
        return (groups[outputChannels[Channel].groupIndex].ChannelIsSlave(Channel));
    }


    /**
     * Returns false when Channel is outside 0..9 or GroupIndex is not below the number of groups.
     */
    boolean isSlaveOfGroup(int GroupIndex, int Channel)
    {
        boolean retVal;

        if ((Channel >= 0) && (Channel < locationSpinnnerIds.length) && (GroupIndex < groups.length))
        {
            retVal = groups[GroupIndex].ChannelIsSlave(Channel);
        }
        else
        {
            retVal = false;
        }
        return retVal;
    }


    /**
     * Same precondition as isSlave: Channel must be 0..9.
     */
    boolean isMaster(int Channel)
    {
        return (groups[outputChannels[Channel].groupIndex].ChannelIsMaster(Channel));
    }


    /**
     * Serves both the location spinners and the group spinners. The parent's resource id is
     * matched against the two id tables, and the matching index is the channel. Location changes
     * update the enable states and send SET_SPEAKER_LOCATION. Group changes move the channel
     * between groups, copy EQ filters when it joins as a slave, and send SET_GROUP.
     */
    @Override
    public void onItemSelected(
            AdapterView<?>parent,
            View view,
            int position,
            long id)
    {
        // These strings only label the log line, marking calls where the parent or the selected
        // view is missing.
        String      strParent = (parent == null) ? "NULL" : "GOOD";
        String      strView   = (view   == null) ? "NULL" : "GOOD";
        String      strPrefix = ((parent != null) && (view != null)) ? ">>>>" : "";
        int         spinnerId;

        Log.i(strPrefix+"FragmentOutputs", "onItemSelected Parent: " + strParent + " View: " + strView);
        // Events without a parent or a selected item view are ignored.
        if ((parent == null) || (view == null)) return;

        // Find the spinner that changed
        spinnerId = parent.getId();
        // Selections reported through a disabled item view are ignored.
        if (view.isEnabled())
        {
            for (int i = 0; i < locationSpinnnerIds.length; i++)
            {
                if (spinnerId == locationSpinnnerIds[i]) {
                    // The stored position changes first, so the LocationIsUsed check below sees
                    // the new value.
                    outputChannels[i].position.SetSpeakerPosition(position);
                    Log.i("onItemSelected", "Set Location ["+Integer.toString(i)+"] = "+Integer.toString(position) + "  " +
                            "Setting location: " + Boolean.toString(outputChannels[i].settingLocationSpinner));

                    // An unused location cannot be muted, inverted or grouped, so those controls
                    // are disabled and the group spinner is moved back to group 0.
                    if (!outputChannels[i].position.LocationIsUsed())
                    {
                        checkboxesMute[i].setEnabled(false);
                        checkboxesInvert[i].setEnabled(false);
                        spinnerGroups[i].setEnabled(false);
                        spinnerGroups[i].setSelection(0);
                    }
                    else
                    {
                        checkboxesMute[i].setEnabled(true);
                        checkboxesInvert[i].setEnabled(true);
                        spinnerGroups[i].setEnabled(true);
                    }


                    // If we're changing a speaker location, we need to
                    // send the new location to the Dsp
                    if (!outputChannels[i].settingLocationSpinner)
                    {
                        byte[]      writeValue;
                        DspService  dspService;
                        int         speakerID;

                        // Come up with an speaker ID
                        speakerID = outputChannels[i].position.GetSpeakerLocationId();
                        Log.i("Updating Spkr Location", Integer.toString(i)+" = "+Integer.toString(speakerID));

                        if ((dspService=mainActivity.GetDspService()) != null)
                        {
                            // Payload: channel, speaker location id, current group index and
                            // spinner position. Example: channel 2 set to spinner item 5 while in
                            // group 1 sends [2, id, 1, 5].
                            writeValue = new byte[4];
                            writeValue[0] = (byte) i;
                            writeValue[1] = (byte) speakerID;
                            writeValue[2] = (byte) outputChannels[i].groupIndex;
                            writeValue[3] = (byte) position;
                            set_speaker_location_command.SetData(writeValue);
                            dspService.SendDspCommand(set_speaker_location_command);

                            Log.i("Sending Spkr Location", Integer.toString(i)+" = "+Integer.toString(speakerID));
                        }
                    }
                    // Cleared whether or not a command was sent, so each flag set by
                    // onHiddenChanged suppresses exactly one send.
                    outputChannels[i].settingLocationSpinner = false;
                    Log.i("onItemSelected", "Set Location - cleared settingLocationSpinner - "+
                            "Channel: "+Integer.toString(i)+" = "+Boolean.toString(outputChannels[i].settingLocationSpinner));
                    break;
                }
                else if (spinnerId == groupSpinnnerIds[i])
                {
                    Log.i("onItemSelected", "Set Group");
                    if (!outputChannels[i].updatingScreen)
                    {
                        // The old group is read before AddChannelToGroup overwrites groupIndex.
                        int groupIndex = outputChannels[i].groupIndex;

                        // Remove the channel from its old group and add it to the group
                        // specified by the current spinner position
                        RemoveChannelFromGroup(groups[groupIndex], i);
                        // AddChannelToGroup returns true when the channel became its group's
                        // master, so false here means it joined as a slave. False is also returned
                        // when the group id is out of range.
                        if (!AddChannelToGroup(groups[position], i))
                        {
                            //
                            // Channel was Added as slave, Copy the filters from
                            // the master
                            //
                            groupIndex = outputChannels[i].groupIndex;
                            // Only a master on channels 0..9 is used as the copy source. Any other
                            // return value skips the copy.
                            int masterChannel = groups[groupIndex].GetMasterChannel();
                            if ((masterChannel >= 0) && (masterChannel < 10))
                            {
                                AX_DSP_TYPE axDspType = mainActivity.GetAxDspType();

                                // Filters are copied by whichever EQ screen is active. Graphic EQ
                                // uses the LC fragment on AX_DSP_440 and the X fragment otherwise,
                                // while any other EQ type copies parametric filters.
                                if (mainActivity.GetEqType() == EQ_TYPE.EQ_GRAPHIC)
                                {
                                    if (axDspType.equals(AX_DSP_TYPE.AX_DSP_440))
                                    {
                                        mainActivity.mEqualizer_LC_Fragment.CopyEqFilter(masterChannel, i);
                                    }
                                    else
                                    {
                                        mainActivity.mEqualizer_X_Fragment.CopyEqFilter(masterChannel, i);
                                    }
                                }
                                else
                                {
                                    mainActivity.mParametric_EQ_Fragment.CopyParametricFilters(masterChannel, i);
                                }
                            }
                        }
                        // Refreshes the icon after the membership change, since the colour and the
                        // master/slave state may both have changed.
                        UpdateMasterSlaveIcon(i);
                        Log.i("onItemSelected", "Set Group [" + Integer.toString(i) + "] = " + Integer.toString(position));
                        //
                        // Send the updated group info to the amplifier
                        //
                        DspService mDspService;

                        if ((mDspService = mainActivity.GetDspService()) != null)
                        {
                            byte groupID;

                            // Bit 7 of the group ID marks the channel as the group's master
                            groupID = (byte) outputChannels[i].groupIndex;
                            if (groups[position].ChannelIsMaster(i))
                            {
                                groupID |= 0x80;
                            }
                            Log.i(" --- Group ID:", Integer.toString(i)+" = "+Integer.toString(groupID));
                            // Payload is two bytes: channel, then group id with the master bit.
                            set_group_command.SetData((byte) i, groupID);
                            mDspService.SendDspCommand(set_group_command);
                        }
                    }
                    // Cleared after each group event, including ones skipped because the flag was
                    // set.
                    outputChannels[i].updatingScreen = false;
                    break;
                }
            }
        }
    }



    /**
     * Passes this fragment to the group along with the channel.
     */
    void RemoveChannelFromGroup(DspGroup group, int Channel)
    {
        group.RemoveChannel(Channel, this);
    }


    // A slave flagged as master takes over its group; the old master becomes a slave
    private void TakeOverAsMaster(DspGroup group, int channel)
    {
        // Acts only when RemoveSlave reports that the channel was removed as a slave. The current
        // master is then forced to slave before the channel is forced to master.
        if (group.RemoveSlave(channel))
        {
            group.ForceSlave(group.GetMasterChannel());
            group.ForceMaster(channel);
        }
    }

    /**
     * Writes groupIndex before calling AddChannel, so the channel's state already names the new
     * group. A group whose groupID is outside the groups array is rejected, leaving groupIndex
     * unchanged.
     */
    boolean AddChannelToGroup(DspGroup group, int Channel)
    {
        boolean retVal = false;

        if ((group.groupID >= 0) && (group.groupID < groups.length))
        {
            outputChannels[Channel].groupIndex = group.groupID;
            group.AddChannel(Channel);
            retVal = group.ChannelIsMaster(Channel);
        }

        return retVal;
    }


    /**
     * Hides the icon whenever GetPngId returns -1, for example for group 0.
     */
    void UpdateMasterSlaveIcon(int Channel)
    {
        int pngId;

        if ((pngId=GetPngId(Channel))   >= 0)
        {
            iconGroups[Channel].setBackgroundResource(pngId);
            iconGroups[Channel].setVisibility(View.VISIBLE);
        }
        else
        {
            iconGroups[Channel].setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Only moves the group spinner. Any regrouping and command sending happen when the spinner
     * reports the selection to onItemSelected.
     */
    @Override
    public void SetGroup(int GroupIndex, int Channel)
    {
        Log.i("SetGroup", "Channel: "+Integer.toString(Channel)+" Current Group: "+outputChannels[Channel].groupIndex);
        Log.i(" ----- ", "New Group: "+Integer.toString(GroupIndex));

        spinnerGroups[Channel].setSelection(GroupIndex);
    }


    public int GetGroupIndex(int channel)
    {
        return (outputChannels[channel].groupIndex);
    }


    /**
     * Goes through GetGroup, so a channel in group 0 gets groups[0].
     */
    public DspGroup GetChannelGroup(int channel)
    {
        return (GetGroup(outputChannels[channel].groupIndex));
    }


    /**
     * Returns groups[index] only for indices 1 through 9. Index 0 and any index outside that range
     * give groups[0], so GetGroup(12) returns the same object as GetGroup(0).
     */
    public DspGroup GetGroup(int index)
    {
        DspGroup retVal = groups[0];

        if ((index > 0) && (index < locationSpinnnerIds.length))
            retVal = groups[index];

        return (retVal);
    }


    /**
     * On show, this is where state loaded by SetData or ParseXmlData reaches the widgets. On hide
     * it does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        int         index;
        int         position;


        if (!hidden)
        {
            // Update num channels
            numberSupportedChannels = mainActivity.GetNumberSupportedChannels();

            // Hide or make visible channels based on numbers supported
            for (index=0; index < locationSpinnnerIds.length; index++)
            {
                if (index >= numberSupportedChannels)
                {
                    // Rows past the supported count are removed from layout. Their stored state is
                    // kept.
                    LayoutOutputs[index].setVisibility(View.GONE);
                }
                else
                {
                    LayoutOutputs[index].setVisibility(View.VISIBLE);

                    // Set the spinner position then clear the flag indicating that
                    // we're setting the spinner position
                    outputChannels[index].settingLocationSpinner = false;

                    // Reload the spinner position from the stored channel data
                    position = outputChannels[index].position.GetPosition();
                    // The spinner is moved only when it differs from the stored position. The flag
                    // is set first so the resulting onItemSelected does not send the location back
                    // to the device.
                    if (position != spinnerLocations[index].getSelectedItemPosition())
                    {
                        outputChannels[index].settingLocationSpinner = true;
                        spinnerLocations[index].setSelection(position, false);
                    }

                    // The flag is set only for nonzero groups, so the group event for a loaded
                    // group is not treated as a user move between groups.
                    if (outputChannels[index].groupIndex != 0) outputChannels[index].updatingScreen = true;
                    spinnerGroups[index].setSelection(outputChannels[index].groupIndex);

                    // setChecked calls onCheckedChanged when the state changes. That sends a mute
                    // or invert command unless the activity reports it is reading.
                    checkboxesMute[index].setChecked  (outputChannels[index].muted    );
                    checkboxesInvert[index].setChecked(outputChannels[index].inverted);

                    UpdateMasterSlaveIcon(index);
                }
            }
        }
    }


    /**
     * Ignored while the activity reports it is reading, and when there is no DspService. The
     * button id is matched against both checkbox tables, and the matching index is the channel.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        if (!mainActivity.GetIsReading())
        {
            int ButtonId = button.getId();

            DspService dspService = mainActivity.GetDspService();

            if (dspService != null)
            {
                for (int index = 0; index < checkboxesInvert.length; index++)
                {
                    if (ButtonId == checkboxInvertIds[index])
                    {
                        // All controls are disabled before the command is sent.
                        EnableControls(false);

                        outputChannels[index].inverted = button.isChecked();

                        // Payload is channel, then 1 for inverted or 0 for normal. The mute
                        // command below uses the same layout.
                        invert_sw_command.SetData((byte) index, (byte) (outputChannels[index].inverted ? 1 : 0));
                        dspService.SendDspCommand(invert_sw_command);

                        break;
                    } else if (ButtonId == checkboxMuteIds[index])
                    {
                        EnableControls(false);

                        outputChannels[index].muted = button.isChecked();

                        mute_sw_command.SetData((byte) index, (byte) (outputChannels[index].muted ? 1 : 0));
                        dspService.SendDspCommand(mute_sw_command);
                        break;
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View view)
    {
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Walks channels from the last supported one down to 0. Mute and invert follow Enable only for
     * used locations, and unused locations keep them disabled. On AX_DSP_420 every location
     * spinner follows Enable. On other types, channel index 4 has its location and group spinners
     * disabled.
     */
    public void EnableControls(Boolean Enable)
    {
        if (outputChannels[0] != null)
        {
            AX_DSP_TYPE axDspType = ((MainActivity) getActivity()).GetAxDspType();
            int         index;

            controlsAreVisible      = Enable;
            for (index = numberSupportedChannels - 1; index >= 0; index--)
            {
                if (!outputChannels[index].position.LocationIsUsed())
                {
                    checkboxesMute[index].setEnabled(false);
                    checkboxesInvert[index].setEnabled(false);
                }
                else
                {
                    checkboxesMute[index].setEnabled(Enable);
                    checkboxesInvert[index].setEnabled(Enable);
                    spinnerGroups[index].setEnabled(Enable);
                }

                if (axDspType.equals(AX_DSP_TYPE.AX_DSP_420))
                {
                    spinnerLocations[index].setEnabled(Enable);
                }
                else if (index == 4)
                {
                    spinnerLocations[index].setEnabled(false);
                    spinnerGroups[index].setEnabled(false);
                }
                else
                {
                    spinnerLocations[index].setEnabled(Enable);
                }

            }
        }
    }


    /**
     * Loads one channel from device data into stored state only; widgets change later in
     * onHiddenChanged. A channel outside 0..9 is ignored. A location below 0 or not below
     * MAX_VALUE becomes NOT_USED.
     */
    void SetData(int channel, int location, int groupIndex, boolean mute, boolean invert)
    {
        int groupID;

        if ((channel >= 0) && (channel<outputChannels.length))
        {
            // Make sure the location ID is valid
            if ((location < 0) || (location >= DspInput.SPEAKER_POSITIONS.MAX_VALUE.value))
            {
                location = DspInput.SPEAKER_POSITIONS.NOT_USED.value;
            }

            // Set the values into the output structure member
            outputChannels[channel].position.position = DspInput.SPEAKER_POSITIONS.values()[location];
            outputChannels[channel].muted    = mute;
            outputChannels[channel].inverted = invert;


            // The device is read from channel 0, so the groups are rebuilt from there
            if (channel == 0) for (DspGroup group : groups) group.Reset();
            // Strip the master flag (bit 7) from the group ID; a flagged channel takes over as master
            groupID = groupIndex & 0x7f;
            // Example: groupIndex 0x83 gives groupID 3. The channel joins groups[3], and because
            // bit 7 is set it then takes over as master.
            if ((groupID >= 0) && (groupID < 10))
            {
                outputChannels[channel].groupIndex = groupID;
                AddChannelToGroup(groups[groupID], channel);
                if ((groupIndex & 0x80) != 0) TakeOverAsMaster(groups[groupID], channel);
            }
        }
    }


    /**
     * Delegates to the channel's DspInput.
     */
    String GetLocationName(int channel)
    {
        String retVal = "Undefined";

        // "Undefined" is returned past the last channel.
        if (channel< outputChannels.length)
        {
            retVal =  outputChannels[channel].position.GetLocationName();
        }

        return  retVal;
    }



    /**
     * Same bounds as GetLocationName: a channel at or past the count gives "Undefined".
     */
    String GetLocationAbbreviation(int channel)
    {
        String retVal = "Undefined";

        if (channel< outputChannels.length)
        {
            retVal =  outputChannels[channel].position.GetPositionAbbreviation();
        }

        return  retVal;
    }


    /**
     * Does no range check, so channel must be 0..9.
     */
    Boolean IsUsed(int channel)
    {
        return (outputChannels[channel].position.LocationIsUsed());
    }


    /**
     * Returns false for a channel at or past the count.
     */
    Boolean IsMuted(int channel)
    {
        Boolean retVal = false;

        if (channel < outputChannels.length)
        {
            retVal = outputChannels[channel].muted;
        }

        return retVal;
    }


    //
    // This method is responsible for parsing the "outputs" data from the XML
    //
    public void ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Handles one channel element per call. The loop scans from the current event to the first
        // end tag, applies the attributes if that tag is input_channel, then advances one event
        // past it and stops.
        Boolean done = false;
        int eventType = parser.getEventType();
        String name;
        int     location;
        int     groupIndex;
        boolean muted;
        boolean inverted;
        boolean master;
        int     channel;

        while (!done)
        {
            name = parser.getName();
            if (eventType == XmlPullParser.END_TAG)
            {
                if      (name.equals("input_channel"))
                {
                    //
                    // Get the channel number
                    //
                    channel    = Integer.valueOf(parser.getAttributeValue(null, "channel"));
                    location   = Integer.valueOf(parser.getAttributeValue(null, "location"));
                    groupIndex = Integer.valueOf(parser.getAttributeValue(null, "group"));
                    inverted   = Boolean.valueOf(parser.getAttributeValue(null,  "inverted"));
                    muted      = Boolean.valueOf(parser.getAttributeValue(null,  "muted"));
                    master     = Boolean.valueOf(parser.getAttributeValue(null,  "master"));

                    Log.i("&*&*>> Inputs", "Channel "+Integer.toString(channel));
                    Log.i("&*&*>>>> Location ID", Integer.toString(location));
                    Log.i("&*&*>>>> Group Index", Integer.toString(groupIndex));
                    Log.i("&*&*>>>> Inverted", Boolean.toString(inverted));
                    Log.i("&*&*>>>> Muted", Boolean.toString(muted));
                    Log.i("&*&*>>>> Master", Boolean.toString(master));


                    // location must be a valid SPEAKER_POSITIONS index and groupIndex a valid
                    // index into groups. Unlike SetData, neither value is range-checked here.
                    if ((channel >= 0) && (channel < outputChannels.length))
                    {
                        outputChannels[channel].position.position = DspInput.SPEAKER_POSITIONS.values()[location];
                        // The file lists the channels from 0, so the groups are rebuilt from there
                        if (channel == 0) for (DspGroup group : groups) group.Reset();
                        AddChannelToGroup(groups[groupIndex], channel);
                        outputChannels[channel].inverted = inverted;
                        outputChannels[channel].muted    = muted;
                        // The master flag from the file overrides the group's own choice of
                        // master, which then becomes a slave.
                        if (master) TakeOverAsMaster(groups[groupIndex], channel);
                    }
                }
                // Any end tag ends the call, so an unrelated end tag returns without changing
                // state.
                done = true;
            }
            eventType = parser.next();
        }
    }


    //
    // This method is responsible for writing "outputs" data to the XML
    //
    public void WriteXml(XmlSerializer serializer) throws IOException
    {
        int index;

        for (index=0; index<outputChannels.length; index++)
        {
            serializer.startTag (null, "input_channel");
            serializer.attribute(null, "channel", (Integer.toString(index)));
            // Stores the enum's own value, which ParseXmlData reads back as an index into
            // SPEAKER_POSITIONS.values().
            serializer.attribute(null, "location", (Integer.toString(outputChannels[index].position.position.GetValue())));
            serializer.attribute(null, "group", (Integer.toString(outputChannels[index].groupIndex)));
            serializer.attribute(null, "inverted", (Boolean.toString(outputChannels[index].inverted)));
            serializer.attribute(null, "muted", (Boolean.toString(outputChannels[index].muted)));
            serializer.attribute(null, "master", (Boolean.toString(groups[outputChannels[index].groupIndex].ChannelIsMaster(index))));
            serializer.endTag   (null, "input_channel");
        }
    }


    //
    // Send input parameters to device
    //
    public int SendInputData(int Channel)
    {
        byte[]          inputData;
        DspService      dspService;
        MainActivity    activity = (MainActivity) getActivity();
        int             retVal = 0;

        // We need to verify if there is a connection with the DSP
        if (activity.Connected())
        {
            // Get an instance of the the dsp service
            dspService = mainActivity.GetDspService();

            // Get the input data
            inputData = GetInputData(Channel);

            // The waiting flag is set before the send, so the service is already waiting when the
            // acknowledgement arrives.
            activity.dspService.SetWaitingForAck(true);
            dspService.SendDspInput(inputData);
            retVal = activity.dspService.WaitForAck();
        }

        return retVal;
    }



    /************************************************************************************************
     * GetInputData - Returns a six byte array which contains the input parameters
     *
     * Value is defined as follows
     *
     *      byte[0] = Channel Number
     *      byte[1] = Speaker location ID (DspInput.GetSpeakerLocationId)
     *      byte[2] = Group ID (if bit 7 is set, then channel is a master)
     *      byte[3] = Mute
     *      byte[4] = Invert
     *      byte[5] = Speaker position value
     *
     * Arguments:
     *      Channel -- The channel whose input data is returned
     ***********************************************************************************************/
    public byte[] GetInputData(int Channel)
    {
        byte[]      retVal;
        int         groupIndex = outputChannels[Channel].groupIndex;
        int         speakerID;


        retVal    = new byte[6];
        retVal[0] = (byte) Channel;

        // Come up with an speaker ID
        speakerID = outputChannels[Channel].position.GetSpeakerLocationId();



        retVal[1] = (byte) speakerID;
        retVal[2] = (byte) groupIndex;
        // The master bit is set only when the channel's own group reports it as master, matching
        // the group byte sent by onItemSelected.
        if (groups[groupIndex].ChannelIsMaster(Channel))
        {
            retVal[2] |= 0x80;
        }
        retVal[3] = outputChannels[Channel].muted ? (byte) 1 : (byte) 0;
        retVal[4] = outputChannels[Channel].inverted ? (byte) 1 : (byte) 0;
        // Byte 5 is the position enum's value, while byte 1 is the separate location id from
        // GetSpeakerLocationId.
        retVal[5] = (byte)outputChannels[Channel].position.position.value;

        return retVal;
    }
}
