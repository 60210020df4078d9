/*
 * Shows an on-screen numeric keypad that edits one number held as a string. In integer mode
 * max_decimal_places is 0; in decimal mode it limits the digits after the point. newInstance
 * stores the start value, range and decimal limit in the arguments, and onActivityCreated reads
 * them back, shows the range and hides the sign and decimal keys the mode does not need. Digit and
 * point keys go through UpdateData, which appends the key, trims the value back into range and
 * re-applies the sign through UpdateSign. Clear, Backspace and the sign key edit number_string
 * directly, and Enter and Cancel pass a string to the target fragment's
 * IDialogNumericKeypadListener before closing the dialog.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

//*****************************************************************************************************

public class DialogNumericKeypad extends AppCompatDialogFragment implements View.OnClickListener
{
  /**
   * initial_number_string keeps the value given at creation so Cancel can send it back unchanged.
   * number_string is the value being edited and often carries a "+" or "-" prefix when the range
   * allows negatives.
   */
  private String initial_number_string, number_string;
  /**
   * max and min serve integer mode and f_max and f_min serve decimal mode; only the pair that
   * matches max_decimal_places is read from the arguments, and the other pair stays 0.
   */
  private int max, min, max_decimal_places;
  private float f_max, f_min;
  private Button button_0, button_1, button_2, button_3, button_4;
  private Button button_5, button_6, button_7, button_8, button_9;
  private Button button_plus_minus, button_decimal_point, button_backspace;
  private Button button_clear, button_cancel, button_enter;
  private TextView textData, textRange;


  //***********************************************************************************************
  static DialogNumericKeypad newInstance(String i_number_string, int i_max, int i_min, int i_max_decimal_places)
  {
    // Integer overload: pair it with max_decimal_places 0, since only that mode reads max and min
    // with getInt.
    DialogNumericKeypad f = new DialogNumericKeypad();

    Bundle args = new Bundle();
    args.putString("number_string", i_number_string);
    args.putInt("max", i_max);
    args.putInt("min", i_min);
    args.putInt("max_decimal_places", i_max_decimal_places);
    f.setArguments(args);

    return (f);
  }


  //***********************************************************************************************
  static DialogNumericKeypad newInstance(String i_number_string, float i_max, float i_min, int i_max_decimal_places)
  {
    // Float overload: pair it with max_decimal_places above 0, since only that mode reads max and
    // min with getFloat.
    DialogNumericKeypad f = new DialogNumericKeypad();

    Bundle args = new Bundle();
    args.putString("number_string", i_number_string);
    args.putFloat("max", i_max);
    args.putFloat("min", i_min);
    args.putInt("max_decimal_places", i_max_decimal_places);
    f.setArguments(args);

    return (f);
  }


  //**********************************************************************************************
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.layout_numeric_keypad, container, false);

    textData = view.findViewById(R.id.textData);
    textRange = view.findViewById(R.id.textRange);

    button_0 = view.findViewById(R.id.button_0);
    button_0.setOnClickListener(this);

    button_1 = view.findViewById(R.id.button_1);
    button_1.setOnClickListener(this);

    button_2 = view.findViewById(R.id.button_2);
    button_2.setOnClickListener(this);

    button_3 = view.findViewById(R.id.button_3);
    button_3.setOnClickListener(this);

    button_4 = view.findViewById(R.id.button_4);
    button_4.setOnClickListener(this);

    button_5 = view.findViewById(R.id.button_5);
    button_5.setOnClickListener(this);

    button_6 = view.findViewById(R.id.button_6);
    button_6.setOnClickListener(this);

    button_7 = view.findViewById(R.id.button_7);
    button_7.setOnClickListener(this);

    button_8 = view.findViewById(R.id.button_8);
    button_8.setOnClickListener(this);

    button_9 = view.findViewById(R.id.button_9);
    button_9.setOnClickListener(this);

    button_plus_minus = view.findViewById(R.id.button_plus_minus);
    button_plus_minus.setOnClickListener(this);

    button_decimal_point = view.findViewById(R.id.button_decimal_point);
    button_decimal_point.setOnClickListener(this);

    button_backspace = view.findViewById(R.id.button_backspace);
    button_backspace.setOnClickListener(this);

    button_clear = view.findViewById(R.id.button_clear);
    button_clear.setOnClickListener(this);

    button_cancel = view.findViewById(R.id.button_cancel);
    button_cancel.setOnClickListener(this);

    button_enter = view.findViewById(R.id.button_enter);
    button_enter.setOnClickListener(this);

    return( view );
  }


  //***********************************************************************************************
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // This runs after onCreateView, so textRange, textData and the keys already exist to be
    // configured.
    number_string = getArguments().getString("number_string");
    initial_number_string = number_string;
    max_decimal_places = getArguments().getInt("max_decimal_places");

    // max_decimal_places holds a float
    if (max_decimal_places > 0)
    {
      f_max = getArguments().getFloat("max");
      f_min = getArguments().getFloat("min");
      // The range shows after the label text as, for example, "-10.0 — 10.0".
      textRange.setText(getResources().getString(R.string.label_range) + Float.toString(f_min) + " \u2014 " + Float.toString(f_max));

      // The sign key appears only when negative values are allowed.
      if (f_min < 0.0f)
      {
        button_plus_minus.setEnabled(true);
        button_plus_minus.setVisibility(View.VISIBLE);
      }
      else
      {
        button_plus_minus.setEnabled(false);
        button_plus_minus.setVisibility(View.INVISIBLE);
      }

      button_decimal_point.setEnabled(true);
      button_decimal_point.setVisibility(View.VISIBLE);
    }

    // max_decimal_places holds an int
    else
    {
      max = getArguments().getInt("max");
      min = getArguments().getInt("min");
      textRange.setText(getResources().getString(R.string.label_range) + Integer.toString(min) + " \u2014 " + Integer.toString(max));

      button_decimal_point.setEnabled(false);
      button_decimal_point.setVisibility(View.INVISIBLE);

      if (min < 0)
      {
        button_plus_minus.setEnabled(true);
        button_plus_minus.setVisibility(View.VISIBLE);
      }
      else
      {
        button_plus_minus.setEnabled(false);
        button_plus_minus.setVisibility(View.INVISIBLE);
      }
    }

    textData.setText(number_string);
    super.onActivityCreated(savedInstanceState);

    return;
  }


  //***********************************************************************************************
  //***********************************************************************************************
  private void UpdateData(String i_new_number)
  {
    boolean negative;
    int number;
    float f_number;

    // Remove any leading '+' or '-' since they get added
    Log.i("******* Initial", number_string);

    if (max_decimal_places == 0)
    {
      number = Integer.parseInt(number_string);

      // The sign is remembered and stripped so the new key is appended to the digits alone.
      // Example with min -100 and max 100: "+45" plus "6" gives "456", which is trimmed to "56"
      // and then shown as "+56".
      negative = number_string.startsWith("-");

      if (number_string.startsWith("+") || number_string.startsWith("-"))
        number_string = number_string.substring(1);

      number_string = number_string + i_new_number;
      number = Integer.parseInt(number_string);

      // Leading digits are dropped until the value fits under max (a negative value under -min when that is larger).
      while (number > (negative ? Math.max(max, -min) : max))
      {
        number_string = number_string.substring(1);
        number = Integer.parseInt(number_string);
        Log.i("******* Reducing", number_string);
      }

      // Leading zeros are removed but one digit always stays, so "05" becomes "5" and "0" stays
      // "0".
      while (number_string.startsWith("0") && (number_string.length() > 1))
        number_string = number_string.substring(1);

      // A sign prefix is added only when negatives are allowed; a non-negative range shows bare
      // digits.
      if (min < 0)
      {
        if (negative) number_string = "-" + number_string;
        else          number_string = "+" + number_string;
      }

      number = Integer.parseInt(number_string);
      // Enter stays off while the value is below min.
      if ((number < min)) button_enter.setEnabled(false);
      else                button_enter.setEnabled(true);
    }
    else
    {
      if (i_new_number.equals("."))
      {
        // A second point is ignored, so "1.5" stays "1.5".
        if (!number_string.contains("."))
          number_string = number_string + i_new_number;
      }
      else
      {
        negative = number_string.startsWith("-");
        if (number_string.startsWith("+") || number_string.startsWith("-"))
          number_string = number_string.substring(1);

        number_string = number_string + i_new_number;

        // If the number of decimal places exceeds the maximum number of decimal places allowed, remove the extra decimal place
        if (number_string.contains("."))
        {
          int decimal_point_location = number_string.indexOf(".");
          int total_decimal_places = number_string.length() - decimal_point_location - 1;

          if (total_decimal_places > max_decimal_places)
          {
            // Example with max_decimal_places 1: "1.2" plus "3" gives "1.23". Dropping the point
            // gives "123", and reinserting it one place later gives "12.3", so an extra digit
            // shifts the point right instead of being lost.
            String temp_number_string = number_string.substring(0, decimal_point_location) + number_string.substring(decimal_point_location + 1);   //remove decimal point
            number_string = AddDecimalPoint(temp_number_string, decimal_point_location + 1);
          }
        }

        f_number = Float.parseFloat(number_string);

        // Example with f_max 10.0: "12.3" is trimmed to "2.3". A negative value may reach -f_min when that is larger.
        while (f_number > (negative ? Math.max(f_max, -f_min) : f_max))
        {
          number_string = number_string.substring(1);
          f_number = Float.parseFloat(number_string);
          Log.i("******* Reducing", number_string);
        }

        // Remove unnecessary leading zeros. Keep 1 leading zero
        int decimal_point_location = number_string.indexOf(".");
        if (decimal_point_location < 0)
        {
          while (number_string.startsWith("0") && (number_string.length() > 1)) number_string = number_string.substring(1);
        }
        else
        {
          // With a point present, zeros are dropped only while the point is past the second
          // position, so "05.3" becomes "5.3" but "0.5" keeps its zero.
          while (number_string.startsWith("0") && (decimal_point_location > 1))
          {
            number_string = number_string.substring(1);
            decimal_point_location = number_string.indexOf(".");
          }
        }
        // Adds a "+" or "-" prefix only when f_min is negative; the sign typed before stays.
        UpdateSign(false);
        // UpdateSign(false) sees an unsigned, non-negative value and prefixes "+", and this line
        // swaps that for "-" when the value was negative. With two decimal places allowed, "-1.2"
        // plus "3" ends as "-1.23".
        if (negative && (f_min < 0.0f)) number_string = "-" + number_string.substring(1);

        f_number = Float.parseFloat(number_string);
        // Enter is off while the value is below f_min.
        if ((f_number < f_min)) button_enter.setEnabled(false);
        else                    button_enter.setEnabled(true);
      }
    }   // End else of if (max_decimal_places == 0)

    textData.setText(number_string);
    Log.i("******* Final", number_string);

    return;
  }


  //*************************************************************************************************
  String AddDecimalPoint(String i_string, int i_decimal_point_location)
  {
    // Inserts '.' before the character at the given index, so ("123", 2) gives "12.3". An index
    // past the string length throws StringIndexOutOfBoundsException.
    StringBuilder s = new StringBuilder(i_string);
    s.insert(i_decimal_point_location, '.');
    return (s.toString());
  }


  //*************************************************************************************************
  @Override
  public void onClick(View v)
  {
    // Cancel restores the starting value first, so the listener receives the original string for
    // Cancel and the edited one for Enter.
    if (v == button_cancel) number_string = initial_number_string;
    if ( (v == button_enter) || (v == button_cancel))
    {
      try
      {
        // Introduce one member expression and statement to allow
        // inter-component communication.
        IDialogNumericKeypadListener calling_fragment = (IDialogNumericKeypadListener) getTargetFragment();

        // The cast should not fail because the calling fragment should implement the IDialogNumericKeypadListener interface
        // but in the case it should fail a ClassCastException is thrown.
        if (calling_fragment != null)
        {
          if (v == button_enter)
            calling_fragment.onDialogNumericKeypadClick(number_string);
          else
            calling_fragment.onDialogNumericKeypadClick(number_string);
        }
      }
      catch (ClassCastException cce)
      {
        throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
      }

      // The dialog closes for both Enter and Cancel, even when no target fragment was set, in
      // which case nothing is reported.
      dismiss();
    }
    else if (v == button_clear)
    {
      // Clear resets to "0". Enter is disabled only when the mode's min is above 0.
      number_string = "0";

      textData.setText(number_string);
      if ((max_decimal_places > 0 ? f_min : min) > 0)
        button_enter.setEnabled(false);

    }
    else if (v == button_backspace)
    {
      // If there is only one digit left, remove the digit and set the number to '0'
      number_string = number_string.substring(0, number_string.length() - 1);
      // Removing the last digit, or leaving only a sign, falls back to an unsigned "0" even when
      // negatives are allowed, so "+5" becomes "0".
      if ((number_string.length() <= 0) || number_string.equals("+") || number_string.equals("-"))
        number_string = "0";

      // Compared against the min of the keypad's mode.
      if (Float.parseFloat(number_string) >= (max_decimal_places > 0 ? f_min : min)) button_enter.setEnabled(true);
      else                                        button_enter.setEnabled(false);

      textData.setText(number_string);
    }
    else if (v == button_decimal_point) UpdateData(".");
    else if (v == button_plus_minus)
    {
      // Example with range -5 to 10: "+8" becomes "-8", and the check below turns Enter off
      // because -8 is under min.
      UpdateSign(true);
      // The new sign can take the value out of the range.
      float f_number = Float.parseFloat(number_string);
      button_enter.setEnabled((f_number >= (max_decimal_places > 0 ? f_min : min)) && (f_number <= (max_decimal_places > 0 ? f_max : max)));
      textData.setText(number_string);
    }
    else if (v == button_0) UpdateData("0");
    else if (v == button_1) UpdateData("1");
    else if (v == button_2) UpdateData("2");
    else if (v == button_3) UpdateData("3");
    else if (v == button_4) UpdateData("4");
    else if (v == button_5) UpdateData("5");
    else if (v == button_6) UpdateData("6");
    else if (v == button_7) UpdateData("7");
    else if (v == button_8) UpdateData("8");
    else if (v == button_9) UpdateData("9");

    return;
  }


  //*************************************************************************************************
  private void UpdateSign(boolean i_toggle)
  {
    // The value is parsed before its sign is stripped, so the sign chosen below reflects the
    // number as it was; nothing changes when the range has no negatives.
    float f_number;

    // max_decimal_places holds a float
    if (max_decimal_places > 0)
    {
      f_number = Float.parseFloat(number_string);

      if (f_min < 0.0f)
      {
        if ( number_string.startsWith("+") || number_string.startsWith("-"))
          number_string = number_string.substring(1);

        if (i_toggle)
        {
          // Toggle examples: "-2.5" becomes "+2.5", and "3" becomes "-3". Float.compare counts "-0" as negative.
          if (Float.compare(f_number, 0.0f) < 0) number_string = "+" + number_string;
          else                 number_string = "-" + number_string;
        }
        else
        {
          // Without toggling, the sign follows the value. UpdateData calls this on an unsigned
          // string, so at that call the result always gets "+".
          if (f_number < 0.0f) number_string = "-" + number_string;
          else                 number_string = "+" + number_string;
        }
      }
    }

    // max_decimal_places holds an int
    else
    {
      // The integer branch always toggles, whatever i_toggle says. It is reached only from the
      // sign key, because UpdateData calls UpdateSign only in decimal mode.
      f_number = Float.parseFloat(number_string);

      if (min < 0.0f)
      {
        if ( number_string.startsWith("+") || number_string.startsWith("-"))
          number_string = number_string.substring(1);

        if (Float.compare(f_number, 0.0f) < 0) number_string = "+" + number_string;
        else                                    number_string = "-" + number_string;
      }
    }

    return;
  }

}   // End of DialogNumericKeypad class
